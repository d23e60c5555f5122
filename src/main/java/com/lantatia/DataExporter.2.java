package com.lantatia;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantatia.db.CellStyleHandler;
import com.lantatia.test.TestMain;
import java.io.FileOutputStream;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DataExporter {
	public int rowLimit = 10000;
	////////// schema exp //////////
	public static ApiResult exportSchema(JSONObject jobj1) {
		ApiResult ret1 = new ApiResult();
		try{
			DbSession session1 = ConnectionManager.getConnection(jobj1);
			
			jobj1.getIntValue("reqNum");
			String fn1 = jobj1.getString("file");
			jobj1.getString("dbName");
			
			if( fn1 == null ){
				ret1.setErrNo(-1);
				ret1.setErrInfo("Parameter error");
				return ret1;
			}
			
			JSONObject expObjs = jobj1.getJSONObject("exp_objs");
			
			Workbook workbook1;
			if( fn1.toLowerCase().endsWith("xls") ){
				workbook1 = new HSSFWorkbook();
			}
			else{
				workbook1 = new XSSFWorkbook();
			}
			
			try(FileOutputStream out1 = new FileOutputStream(fn1)){
				CellStyle headStyle1 = workbook1.createCellStyle();
				headStyle1.setFillForegroundColor(IndexedColors.LIGHT_TURQUOISE.getIndex());
				headStyle1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				headStyle1.setBorderBottom(BorderStyle.THIN);
				headStyle1.setBorderRight(BorderStyle.THIN);
				headStyle1.setBorderTop(BorderStyle.THIN);
				headStyle1.setBorderLeft(BorderStyle.THIN);
				headStyle1.setAlignment(HorizontalAlignment.CENTER);
				
				Font font1 = workbook1.createFont();
				font1.setBold(true);
				headStyle1.setFont(font1);
				
				CellStyle groupStyle1 = workbook1.createCellStyle();
				groupStyle1.setAlignment(HorizontalAlignment.CENTER);
				groupStyle1.setFont(font1);
				
				// tables
				JSONArray arr1 = expObjs.getJSONArray("tables");
				if( arr1 != null && arr1.size() > 0 ){
					Sheet sheet1 = workbook1.createSheet("Table List");
					sheet1.setColumnWidth(0, 2048);  // col 1
					sheet1.setColumnWidth(1, 2048*5); // col 2
					sheet1.setColumnWidth(2, 2048);  // col 3
					sheet1.setColumnWidth(3, 12800); // col 4;
					
					Sheet sheet2 = workbook1.createSheet("Table Info");
					sheet2.setColumnWidth(0, 2048);  // col 1
					sheet2.setColumnWidth(1, 2048*5); // col 2
					sheet2.setColumnWidth(2, (int)(2048*2.5f));  // col 3
					sheet2.setColumnWidth(3, (int)(2048*1.25f)); // col 4;
					sheet2.setColumnWidth(4, (int)(2048*1.25f));  // col 5;
					sheet2.setColumnWidth(5, (int)(2048*1.875f)); // col 6;
					sheet2.setColumnWidth(6, 6400); // col 7;
					sheet2.setColumnWidth(7, 12800); // col 8;
					
					int row1 = 0;
					Row row2 = sheet1.createRow(row1);
					Cell cell1 = row2.createCell(0);
					cell1.setCellValue("#");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row2.createCell(1);
					cell1.setCellValue("Table Name");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row2.createCell(2);
					cell1.setCellValue("Type");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row2.createCell(3);
					cell1.setCellValue("Comment");
					cell1.setCellStyle(headStyle1);
					
					for(int i=0;i<arr1.size();i++){
						row1++;
						JSONObject jobj2 = arr1.getJSONObject(i);
						
						String tableName2 = jobj2.getString("name");
						
						switch(session1.dbType){
						case 103:{
							tableName2 = DbUtil.stripEnclosingQuotes(tableName2);
							
							break;
						}
						}
						
						row2 = sheet1.createRow(row1);
						
						//col 1 #
						cell1 = row2.createCell(0);
						cell1.setCellValue(i+1);
						
						//col 2 table name
						cell1 = row2.createCell(1);
						cell1.setCellValue(tableName2);
						
						try{
							// link to the table's block on the "Table Info" sheet
							String fstr = "HYPERLINK(\"#'Table Info'!A\"&MATCH(\"%s\",'Table Info'!D:D,0)&\":H\"&MATCH(\"%s\",'Table Info'!D:D,0)+%d,\"%s\")";

							int nLineNum = 1; //at least a header
							JSONArray arr2 = jobj2.getJSONArray("cols");
							if( arr2 != null ){
								nLineNum = 1 + arr2.size();
							}
							arr2 = jobj2.getJSONArray("idxs");
							if( arr2 != null && arr2.size() > 0 ){
								nLineNum += 2 + arr2.size();
							}
							arr2 = jobj2.getJSONArray("fks");
							if( arr2 != null && arr2.size() > 0 ){
								nLineNum += 2 + arr2.size();
							}
							arr2 = jobj2.getJSONArray("checks");
							if( arr2 != null && arr2.size() > 0 ){
								nLineNum += 2 + arr2.size();
							}
							arr2 = jobj2.getJSONArray("triggers");
							if( arr2 != null && arr2.size() > 0 ){
								nLineNum += 2 + arr2.size();
							}
							
							cell1.setCellFormula(String.format(fstr, tableName2, tableName2, nLineNum, tableName2));
						}
						catch(Exception ex){
						}
						
						//col 3 table type
						cell1 = row2.createCell(2);
						if( "table".equalsIgnoreCase(jobj2.getString("type")) == false ){
							cell1.setCellValue(jobj2.getString("type"));
						}
						
						//col 4 table comment
						cell1 = row2.createCell(3);
						cell1.setCellValue(jobj2.getString("comment"));
					}
					
					int row3 = 0;
					for(int i=0;i<arr1.size();i++){
						if( i > 0 ){
							row3+=3; // skip 2 rows
						}
						
						JSONObject jobj2 = arr1.getJSONObject(i);
						
						String tableName2 = jobj2.getString("name");
						
						switch(session1.dbType){
						case 103:{
							tableName2 = DbUtil.stripEnclosingQuotes(tableName2);
							
							break;
						}
						}
						
						row2 = sheet2.createRow(row3);
						cell1 = row2.createCell(0);
						cell1.setCellValue("Back");

						try{
							String fstr = "HYPERLINK(\"#'Table List'!B\"&MATCH(\"%s\",'Table List'!B:B,0),\"Back\")";
							cell1.setCellFormula(String.format(fstr, tableName2));
						}
						catch(Exception ex){
						}
						
						row3++;
						int startRow3 = row3;
						row2 = sheet2.createRow(row3);
						
						cell1 = row2.createCell(0);
						String sTemp = jobj2.getString("comment");
						if( sTemp != null && sTemp.trim().length() > 0 ){
							sTemp = sTemp.trim();
							if( sTemp.length() > 75 ){
								sTemp = sTemp.substring(0, 70) + "...";
							}
							cell1.setCellValue(tableName2 + "   (" + sTemp + ")");
						}
						else{
							cell1.setCellValue(tableName2);
						}
						cell1.setCellStyle(headStyle1);
						
						cell1 = row2.createCell(3);
						cell1.setCellValue(tableName2);
						cell1.setCellStyle(headStyle1);
						
						CellRangeAddress cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
						sheet2.addMergedRegion(cellAddresses);
						RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
				    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, sheet2);
				    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, sheet2);
				    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, sheet2);
				    	
				    	JSONArray arr2 = jobj2.getJSONArray("cols");
				    	if( arr2 != null && arr2.size() > 0 ){
				    		row3++;
				    		
				    		row2 = sheet2.createRow(row3);
				    		
				    		cell1 = row2.createCell(0);
							cell1.setCellValue("#");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row2.createCell(1);
							cell1.setCellValue("Column Name");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row2.createCell(2);
							cell1.setCellValue("Type");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row2.createCell(3);
							cell1.setCellValue("Not Null");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row2.createCell(4);
							cell1.setCellValue("PK");
							cell1.setCellStyle(headStyle1);
							
							String identity1 = "Identity";
							switch(session1.dbType){
							case 101:{
								identity1 = "AutoIncrement";
								
								break;
							}
							}
							
							cell1 = row2.createCell(5);
							cell1.setCellValue(identity1);
							cell1.setCellStyle(headStyle1);
							
							cell1 = row2.createCell(6);
							cell1.setCellValue("Default/Expr");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row2.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(headStyle1);
							
							for(int i2=0;i2<arr2.size();i2++){
								row3++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row2 = sheet2.createRow(row3);
								
								cell1 = row2.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row2.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row2.createCell(2);
								cell1.setCellValue(jobj3.getString("type"));
								
								cell1 = row2.createCell(3);
								cell1.setCellValue(jobj3.getBooleanValue("not_null") ? "Yes" : "");
								
								String pk_str = "";
								int pk_no = jobj3.getIntValue("pk");
								if( pk_no > 0 ){
									if( jobj2.getBooleanValue("muti_cols_pk") == true ){
										pk_str = "PK " + pk_no;
									}
									else{
										pk_str = "PK";
									}
								}
								cell1 = row2.createCell(4);
								cell1.setCellValue(pk_str);
								
								cell1 = row2.createCell(5);
								String identity2 = "";
								switch(session1.dbType){
								case 103:{
									identity2 = jobj3.getString("identity");
									
									break;
								}
								default:{
									if( jobj3.getString("identity").trim().length() > 0 ){
										identity2 = "Yes";
									}
									
									break;
								}
								}
								cell1.setCellValue(identity2);
								
								cell1 = row2.createCell(6);
								cell1.setCellValue(jobj3.getString("default"));
								
								cell1 = row2.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
				    	}
				    	
				    	arr2 = jobj2.getJSONArray("idxs");
						if( arr2 != null && arr2.size() > 0 ){
							row3++;
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 0, 7));
							
							row3++;
							row2 = sheet2.createRow(row3);
							
							cell1 = row2.createCell(0);
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(1);
							cell1.setCellValue("Index Name");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(2);
							cell1.setCellValue("Column List");
							cell1.setCellStyle(groupStyle1);
							
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 2, 3));
							
							cell1 = row2.createCell(4);
							cell1.setCellValue("PK");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(5);
							cell1.setCellValue("Unique");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(6);
							cell1.setCellValue("Unique Constraint");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(groupStyle1);
							
							cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, sheet2);
					    	
							for(int i2=0;i2<arr2.size();i2++){
								row3++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row2 = sheet2.createRow(row3);
								
								cell1 = row2.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row2.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row2.createCell(2);
								cell1.setCellValue(jobj3.getString("columns"));
								
								sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 2, 3));
								
								cell1 = row2.createCell(4);
								cell1.setCellValue(jobj3.getBooleanValue("is_pk") ? "Yes" : "");
								
								cell1 = row2.createCell(5);
								cell1.setCellValue(jobj3.getBooleanValue("is_unique") ? "Yes" : "");
								
								cell1 = row2.createCell(6);
								cell1.setCellValue(jobj3.getBooleanValue("is_unique_constraint") ? "Yes" : "");
								
								cell1 = row2.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
						}
						
						arr2 = jobj2.getJSONArray("fks");
						if( arr2 != null && arr2.size() > 0 ){
							row3++;
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 0, 7));
							
							row3++;
							row2 = sheet2.createRow(row3);
							
							cell1 = row2.createCell(0);
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(1);
							cell1.setCellValue("FK Name");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(2);
							cell1.setCellValue("Column List");
							cell1.setCellStyle(groupStyle1);
							
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 2, 3));
							
							cell1 = row2.createCell(4);
							cell1.setCellValue("Reference Table");
							cell1.setCellStyle(groupStyle1);
							
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 4, 5));
							cell1 = row2.createCell(6);
							cell1.setCellValue("Reference Columns");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(groupStyle1);
							
							cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, sheet2);
					    	
							for(int i2=0;i2<arr2.size();i2++){
								row3++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row2 = sheet2.createRow(row3);
								
								cell1 = row2.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row2.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row2.createCell(2);
								cell1.setCellValue(jobj3.getString("columns"));
								
								sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 2, 3));
								
								cell1 = row2.createCell(4);
								cell1.setCellValue(jobj3.getString("referenced_table_name"));
								
								sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 4, 5));
								
								cell1 = row2.createCell(6);
								cell1.setCellValue(jobj3.getString("referenced_column_name"));
								
								cell1 = row2.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
						}
						
						arr2 = jobj2.getJSONArray("checks");
						if( arr2 != null && arr2.size() > 0 ){
							row3++;
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 0, 7));
							
							row3++;
							row2 = sheet2.createRow(row3);
							
							cell1 = row2.createCell(0);
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(1);
							cell1.setCellValue("Check Name");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(2);
							cell1.setCellValue("Check Definition");
							cell1.setCellStyle(groupStyle1);
							
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 2, 6));
							
							cell1 = row2.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(groupStyle1);
							
							cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, sheet2);
					    	
							for(int i2=0;i2<arr2.size();i2++){
								row3++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row2 = sheet2.createRow(row3);
								
								cell1 = row2.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row2.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row2.createCell(2);
								CellStyleHandler.setTruncatedValue(cell1, jobj3.getString("definition"));
								
								sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 2, 6));
								
								cell1 = row2.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
						}
						
						arr2 = jobj2.getJSONArray("triggers");
						if( arr2 != null && arr2.size() > 0 ){
							row3++;
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 0, 7));
							
							row3++;
							row2 = sheet2.createRow(row3);
							
							cell1 = row2.createCell(0);
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(1);
							cell1.setCellValue("Trigger Name");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(2);
							cell1.setCellValue("Event");
							cell1.setCellStyle(groupStyle1);
							
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 2, 3));
							
							cell1 = row2.createCell(4);
							cell1.setCellValue("Timing");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row2.createCell(5);
							cell1.setCellValue("Trigger Definition");
							cell1.setCellStyle(groupStyle1);
							
							sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 5, 6));
							
							cell1 = row2.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(groupStyle1);
							
							cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, sheet2);
					    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, sheet2);
					    	
							for(int i2=0;i2<arr2.size();i2++){
								row3++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row2 = sheet2.createRow(row3);
								
								cell1 = row2.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row2.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row2.createCell(2);
								cell1.setCellValue(jobj3.getString("action"));
								
								sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 2, 3));
								
								cell1 = row2.createCell(4);
								cell1.setCellValue(jobj3.getString("action_timing"));
								
								cell1 = row2.createCell(5);
								CellStyleHandler.setTruncatedValue(cell1, jobj3.getString("definition"));
								
								sheet2.addMergedRegion(new CellRangeAddress(row3, row3, 5, 6));
								
								cell1 = row2.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							cellAddresses = new CellRangeAddress(row3, row3, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, sheet2);
						}
						
						cellAddresses = new CellRangeAddress(startRow3, row3, 0, 7);
						RegionUtil.setBorderBottom(BorderStyle.MEDIUM, cellAddresses, sheet2);
				    	RegionUtil.setBorderRight(BorderStyle.MEDIUM, cellAddresses, sheet2);
				    	RegionUtil.setBorderTop(BorderStyle.MEDIUM, cellAddresses, sheet2);
				    	RegionUtil.setBorderLeft(BorderStyle.MEDIUM, cellAddresses, sheet2);
					}
				}
				
				// functions
				arr1 = expObjs.getJSONArray("functions");
				if( arr1 != null && arr1.size() > 0 ){
					Sheet sheet1 = workbook1.createSheet("Functions");
					sheet1.setColumnWidth(0, 2048);  // col 1
					sheet1.setColumnWidth(1, 2048*5); // col 2
					sheet1.setColumnWidth(2, 12800); // col 3
					sheet1.setColumnWidth(3, 12800); // col 4;
					
					int row1 = 0;
					Row row2 = sheet1.createRow(row1);
					Cell cell1 = row2.createCell(0);
					cell1.setCellValue("#");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row2.createCell(1);
					cell1.setCellValue("Function Name");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row2.createCell(2);
					cell1.setCellValue("Comment");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row2.createCell(3);
					cell1.setCellValue("Function Definition");
					cell1.setCellStyle(headStyle1);
					
					for(int i=0;i<arr1.size();i++){
						row1++;
						JSONObject jobj2 = arr1.getJSONObject(i);
						
						String tableName2 = jobj2.getString("name");
						
						switch(session1.dbType){
						case 103:{
							tableName2 = DbUtil.stripEnclosingQuotes(tableName2);
							
							break;
						}
						}
						
						row2 = sheet1.createRow(row1);
						
						//col 1 #
						cell1 = row2.createCell(0);
						cell1.setCellValue(i+1);
						
						//col 2 function name
						cell1 = row2.createCell(1);
						cell1.setCellValue(tableName2);
						
						//col 3 function comment
						cell1 = row2.createCell(2);
						cell1.setCellValue(jobj2.getString("comment"));
						
						//col 4 function definition
						cell1 = row2.createCell(3);
						CellStyleHandler.setTruncatedValue(cell1, jobj2.getString("create_sql"));
					}
				}
				
				// procedures
				arr1 = expObjs.getJSONArray("procedures");
				if( arr1 != null && arr1.size() > 0 ){
					Sheet sheet1 = workbook1.createSheet("Procedures");
					sheet1.setColumnWidth(0, 2048);  // col 1
					sheet1.setColumnWidth(1, 2048*5); // col 2
					sheet1.setColumnWidth(2, 12800); // col 3
					sheet1.setColumnWidth(3, 12800); // col 4;
					
					int row1 = 0;
					Row row2 = sheet1.createRow(row1);
					Cell cell1 = row2.createCell(0);
					cell1.setCellValue("#");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row2.createCell(1);
					cell1.setCellValue("Procedure Name");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row2.createCell(2);
					cell1.setCellValue("Comment");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row2.createCell(3);
					cell1.setCellValue("Procedure Definition");
					cell1.setCellStyle(headStyle1);
					
					for(int i=0;i<arr1.size();i++){
						row1++;
						JSONObject jobj2 = arr1.getJSONObject(i);
						
						String tableName2 = jobj2.getString("name");
						
						switch(session1.dbType){
						case 103:{
							tableName2 = DbUtil.stripEnclosingQuotes(tableName2);
							
							break;
						}
						}
						
						row2 = sheet1.createRow(row1);
						
						//col 1 #
						cell1 = row2.createCell(0);
						cell1.setCellValue(i+1);
						
						//col 2 procedure name
						cell1 = row2.createCell(1);
						cell1.setCellValue(tableName2);
						
						//col 3 procedure comment
						cell1 = row2.createCell(2);
						cell1.setCellValue(jobj2.getString("comment"));
						
						//col 4 procedure definition
						cell1 = row2.createCell(3);
						CellStyleHandler.setTruncatedValue(cell1, jobj2.getString("create_sql"));
					}
				}
				
				CellStyleHandler.recalculateWorkbook(workbook1);
				workbook1.write(out1);
			}
			
			ret1.setErrNo(0);
			
			return ret1;
		}
		catch(Throwable t){
			TestMain.log(t);
			
			ret1.setErrNo(-1);
			ret1.setErrInfo(t.toString());
			
			return ret1;
		}
    }

}
