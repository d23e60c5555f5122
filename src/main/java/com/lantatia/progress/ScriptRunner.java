/*
 * Runs a SQL script against the JDBC connection of a DbSession, one statement at a time, with
 * insert, update and delete statements grouped into JDBC batches. runFile opens the file and
 * creates the shared Statement. executeScript then pulls text from readStatement one line at a
 * time, where quoted text and block comments may carry a line across line breaks, and collects
 * lines into a PendingStatement until a delimiter ends it. dispatchStatement either recurses into
 * executeScript for a SOURCE file or calls executeStatement, which queues into the batch or drains
 * it with flushBatch before running the statement directly. The delimiter, the Statement, the
 * batch and its counters are fields shared by the whole run, nested files included, and
 * lineCommentAt carries a position from readStatement to the caller that reads it right after.
 */
package com.lantatia.progress;

import com.alibaba.fastjson.JSONObject;
import com.lantatia.DbRequestHandler;
import com.lantatia.DbSession;
import com.lantatia.DbUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * SQL脚本逐条执行器。
 * <p>
 * 该类用于读取并执行SQL脚本文件，支持多种SQL方言和注释处理。
 * 主要功能包括：
 * <ul>
 *   <li>SQL语句逐条执行</li>
 *   <li>支持多种注释格式（--, #, /* * /）</li>
 *   <li>支持自定义分隔符（DELIMITER命令）</li>
 *   <li>支持批处理执行</li>
 *   <li>支持执行进度跟踪</li>
 *   <li>支持错误处理（可配置是否继续执行）</li>
 *   <li>支持嵌套文件执行（SOURCE命令）</li>
 * </ul>
 * </p>
 * 
 * <p>注意：该类使用JDBC连接执行SQL，请确保连接已正确配置。</p>
 */
public final class ScriptRunner {

  /**
   * SOURCE命令的正则表达式模式，用于识别和执行嵌套文件。
   */
  private static final Pattern sourcePattern = Pattern.compile("^\\s*SOURCE\\s+(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

  /**
   * DELIMITER命令的正则表达式模式，用于识别自定义分隔符设置。
   */
  private static Pattern delimiterPattern = Pattern.compile("^\\s*delimiter\\s*=?\\s*([^\\s]+)+\\s*.*$", Pattern.CASE_INSENSITIVE);

  /**
   * CREATE/ALTER关键字集合，用于识别语句类型。
   */
  static private Set createAlterKeywords = new CreateAlterKeywords();

  /**
   * 块关键字集合，用于识别PL/SQL代码块。
   */
  static private Set blockKeywords = new BlockKeywords();

  /**
   * 数据库连接配置JSON对象。
   */
  private JSONObject config;
  
  /**
   * DbSession对象，包含数据库连接和数据库类型。
   */
  private DbSession session;

  /**
   * JDBC数据库连接对象，用于执行SQL语句。
   */
  private final Connection connection;

  /**
   * JDBC Statement对象，用于执行SQL语句和批处理。
   */
  private Statement statement = null;

  /**
   * SQL脚本文件的字符编码，默认为UTF-8。
   */
  private String encoding = "utf-8";
  
  /**
   * 已执行的语句总数。
   */
  private long statementCount = 0;
  
  /**
   * SQL文件的总大小（字节），用于进度计算。
   */
  private long fileSize = 0;
  
  /**
   * 批处理大小，每批执行的语句数。
   */
  private int batchSize = 2000;
  
  /**
   * 执行出错的语句总数。
   */
  private int errorCount = 0;

  /**
   * 进度跟踪对象，用于报告执行进度。
   */
  private ProgressRate progress = null;
  
  /**
   * 是否自动提交事务。
   * true表示每条语句执行后自动提交，false表示批量提交。
   */
  private final boolean autoCommit;
  
  /**
   * 遇到错误时是否停止执行。
   * true表示遇到错误立即停止，false表示继续执行后续语句。
   */
  private final boolean stopOnError;
  
  /**
   * 当前SQL语句的分隔符。
   * 默认为null（识别分号、go或/作为结束符）。
   */
  private String delimiter = null;
  
  /**
   * 分隔符的匹配方式。
   * true表示整行必须等于分隔符，false表示行以分隔符结尾即可。
   */
  private boolean wordDelimiter = false;
  
  /**
   * SOURCE命令嵌套文件的基础目录，用于解析相对路径。
   */
  private String baseDir = System.getProperty("user.dir");
  
  /**
   * 当前批处理累计的SQL字符数，用于控制批处理大小。
   */
  private long batchChars = 0;

  /**
   * 批处理开始行号，用于错误定位。
   */
  private long batchStartLine = -1;

  /**
   * The statements queued in the current batch, run again one at a time when it fails.
   */
  private final List<String> batchSqls = new ArrayList<>();

  /**
   * Where the line comment ending the text last read starts in that text, or -1 without one.
   */
  private int lineCommentAt = -1;

  /**
   * 设置SQL脚本文件的字符编码。
   * 
   * @param value 编码名称，如"utf-8"、"gbk"等，如果为null或空则忽略
   */
  public final void setEncoding(String value) {
    if (value != null && value.length() > 0) encoding = value;
  }
  
  /**
   * 设置批处理大小。
   * 
   * @param value 批处理大小，必须大于0
   */
  public final void setBatchSize(int value) {
    if (value > 0) batchSize = value;
  }
  
  /**
   * 获取脚本执行过程中遇到的错误总数。
   * 
   * @return 错误总数，如果执行成功则为0
   */
  public final int getErrorCount() {
    return errorCount;
  }

  /**
   * 构造函数，创建脚本执行器并初始化数据库连接。
   * <p>
   * 该构造函数会：
   * <ol>
   *   <li>获取数据库连接</li>
   *   <li>清理已完成的进度记录</li>
   *   <li>注册当前操作的进度跟踪</li>
   * </ol>
   * </p>
   * 
   * @param cfg 数据库连接配置JSON对象
   * @param autoCommit 是否自动提交事务
   * @param stopOnError 遇到错误时是否停止执行
   */
  public ScriptRunner(JSONObject cfg, boolean autoCommit, boolean stopOnError) {

    // The connection comes from the session that DbRequestHandler returns for cfg; the session's
    // dbType later picks the dialect rules for quoting, comments, delimiters and blocks.
    session = DbRequestHandler.getConnection(cfg);
    connection = session.connection;
    config = cfg;

    this.autoCommit = autoCommit;
    this.stopOnError = stopOnError;

    ProgressRate.removeFinished(session);
    // Progress is registered once here and reused by every runFile call on this runner, which
    // resets its total and done counts.
    progress = ProgressRate.register(config);
  }

  /**
   * 设置SQL语句分隔符。
   * <p>
   * 数据库类型为101时分隔符始终按行尾匹配；
   * 其他数据库类型下，非分号分隔符需整行匹配。
   * </p>
   * 
   * @param value 分隔符字符串，如";"、"$$"、"//"等，为null或空时忽略
   */
  private void setDelimiter(String value) {
    // Null or empty values leave both the delimiter and its matching mode untouched. Example:
    // after DELIMITER $$, dbType 101 ends a statement on any line ending in $$, such as END$$,
    // while other types need $$ alone on its line; a delimiter of ; always matches at the line
    // end.
    if (value != null && value.length() > 0) {
      delimiter = value;
      switch(session.dbType) {
        case 101:
          wordDelimiter = false;
          break; 
        default:
          if (!delimiter.equals(";")) wordDelimiter = true;
          else wordDelimiter = false;
          break;          
      }
    }
  }

  /**
   * 执行SQL脚本文件。
   * <p>
   * 该方法会：
   * <ol>
   *   <li>打开SQL文件并检测BOM（字节顺序标记）</li>
   *   <li>创建JDBC Statement</li>
   *   <li>设置自动提交模式</li>
   *   <li>逐条读取并执行SQL语句</li>
   *   <li>恢复原始自动提交设置</li>
   * </ol>
   * </p>
   * 
   * @param file 要执行的SQL脚本文件
   * @throws RuntimeException 发生IO和SQL以外的错误时抛出；IO和SQL错误原样抛出
   */
  @SneakyThrows
  public final void runFile(File file) {

    // SOURCE files add their size to the total as they start.
    fileSize = file.length();
    progress.setTotal(fileSize);
    // Restarted here and not for each SOURCE file, so the counts cover the whole run.
    progress.setDone(0);
    errorCount = 0;
      
    // The BOMInputStream skips any of the listed byte order marks at the start, but the text is
    // still decoded with encoding whichever mark was found.
    try (InputStreamReader isr = new InputStreamReader(
      new BOMInputStream(new FileInputStream(file), 
        ByteOrderMark.UTF_8,
        ByteOrderMark.UTF_16LE,
        ByteOrderMark.UTF_16BE,
        ByteOrderMark.UTF_32LE,
        ByteOrderMark.UTF_32BE
      ),
      encoding
    )) {
    
      try {
        
        // The Statement is kept in a field because executeStatement and flushBatch queue and run
        // every statement on it, so it must exist before executeScript starts.
        statement = connection.createStatement();
        // The connection's own auto-commit setting is saved and restored in the finally block, so
        // the runner's autoCommit choice lasts only for this run.
        boolean saved = connection.getAutoCommit();
        try {
          
          connection.setAutoCommit(autoCommit);
          executeScript(connection, isr);
          // Marked here, since executeScript also ends each SOURCE file while the script runs on.
          progress.markFinished(true);
        } finally {          
          connection.setAutoCommit(saved);
        }

        statement.close();
      } catch(final IOException | SQLException ex) {

        // IO and SQL errors pass through unchanged, and @SneakyThrows lets these checked
        // exceptions leave without a throws clause; anything else is wrapped.
        throw ex;
      } catch(final Exception ex) {

        throw new RuntimeException("Error running script.  Cause: " + ex, ex);
      } finally {
        
        DbUtil.closeStatement(statement);
      }
    }
  }

  /**
   * 执行SQL脚本的核心方法。
   * <p>
   * 该方法负责：
   * <ul>
   *   <li>逐行读取SQL脚本</li>
   *   <li>解析SQL语句（处理注释、字符串等）</li>
   *   <li>识别特殊命令（DELIMITER、SOURCE等）</li>
   *   <li>执行SQL语句并更新进度</li>
   *   <li>处理错误和批处理</li>
   * </ul>
   * </p>
   * 
   * @param conn 数据库连接对象
   * @param rdr 脚本内容的Reader对象
   * @throws IOException 读取脚本时发生错误
   * @throws SQLException 执行出错且stopOnError为true时抛出
   */
  private void executeScript(final Connection conn, final Reader rdr) throws IOException, SQLException {

    PendingStatement pendingStatement = null;
    
    try {

      // Each call wraps its reader in a new LineNumberReader, so line numbers restart at 1 in
      // every SOURCE file.
      LineNumberReader lineReader = new LineNumberReader(rdr, 40960);

      while (true) {

        // A fresh statement is made only between statements, so its startLine is the 1-based
        // number of the next line to be read.
        if (pendingStatement == null) {
          pendingStatement = new PendingStatement();
          pendingStatement.startLine = lineReader.getLineNumber() + 1;
        }

        // A blank line comes back as a pair of empty strings; only the end of the stream gives
        // null, which sends control to the else branch that flushes and commits.
        Pair<String, String> lineTexts = readStatement(lineReader);
        if (lineTexts != null) {            
          String line = lineTexts.getLeft();            
          // Progress grows by the byte length of the raw line in the platform default charset plus
          // one for the line break, so it is approximate for other encodings or CRLF endings.
          progress.setDone(progress.getDone() + line.getBytes().length + 1);
          String endingDelimiter = null;
          String trimmedLine = line.trim();
          // sql is the cleaned text with quoted contents and comment bodies left out, so the
          // keyword searches below don't match words inside strings or comments.
          String sql = lineTexts.getRight().trim();
          // The text before a trailing line comment decides whether the statement ends here.
          String code = lineCommentAt < 0 ? line : line.substring(0, lineCommentAt);
          
          // Empty lines and lines starting with a comment marker don't set the keyword or change
          // the block state, but they still reach the delimiter checks and are appended to the
          // statement text.
          if (trimmedLine.length() > 0 && !trimmedLine.startsWith("--") && !trimmedLine.startsWith("#") && !trimmedLine.startsWith("//") && !trimmedLine.startsWith("/*")) {
            
            // The keyword is the first word of the first line that has one, lower-cased, and stays
            // for the whole statement; it decides batching in executeStatement. A line starting
            // with a non-word character such as ( leaves it blank for the next line to try.
            if (StringUtils.isBlank(pendingStatement.keyword)) {
              Matcher km = Pattern.compile("^\\w+").matcher(trimmedLine);
              if (km.find()) {
                pendingStatement.keyword = km.group().trim().toLowerCase();
              }
            }

            // 判断块语句
            switch(session.dbType) {
              case 104:
                break;
              default:
                // Detection repeats until blockFlag is decided. For CREATE or ALTER a line naming
                // table or view settles it false, one naming procedure, function, trigger and the
                // like settles it true, and one with neither leaves it null: CREATE OR REPLACE on
                // one line and PROCEDURE p on the next becomes a block on the second line.
                if(pendingStatement.blockFlag == null && StringUtils.isNotBlank(pendingStatement.keyword)) {
                  if(createAlterKeywords.contains(pendingStatement.keyword)) {
                    if(Pattern.compile("(?i)\\b(table|view)\\b").matcher(sql).find()) {
                      pendingStatement.blockFlag = Boolean.FALSE;
                    } else if(Pattern.compile("(?i)\\b(procedure|function|type|package|trigger|event|declare|begin)\\b").matcher(sql).find()) {
                      pendingStatement.blockFlag = Boolean.TRUE;
                    }
                  } else if(blockKeywords.contains(pendingStatement.keyword)) {
                    // declare, begin, if and while as first word always mark a block.
                    pendingStatement.blockFlag = Boolean.TRUE;
                  }
                }
                break;
            }
            
            // A block is never ended by a ; under the default delimiter; outside dbType 105 it
            // stays a block until a set delimiter, a go or / line, or the end of the stream ends
            // it.
            if(BooleanUtils.isTrue(pendingStatement.blockFlag)) {
              switch(session.dbType) {
                case 105:
                  // For dbType 105, begin and case open a level and end closes one, counted in the
                  // cleaned text. Example: BEGIN makes depth 1, x := 1; changes nothing, END;
                  // brings it to 0, the flag turns false and the ; of that same line ends the
                  // statement.
                  Matcher bcem = Pattern.compile("(?i)\\b(begin|case|end)\\b").matcher(sql);
                  boolean affect = false;
                  while(bcem.find()) {
                    affect = true;
                    String bceword = bcem.group();
                    if("begin".equalsIgnoreCase(bceword)) {
                      pendingStatement.blockDepth++;
                    } else if("case".equalsIgnoreCase(bceword)) {
                      pendingStatement.blockDepth++;
                    } else if("end".equalsIgnoreCase(bceword)) {
                      pendingStatement.blockDepth--;
                    }
                  }
                  // affect keeps lines without any of these words from ending the block while the
                  // depth is still 0 before the first BEGIN.
                  if(affect && pendingStatement.blockDepth <= 0) pendingStatement.blockFlag = Boolean.FALSE;
                  break;
                default:
                  break;
              }
            }
          }

          // A DELIMITER line such as DELIMITER $$ or delimiter = // changes the delimiter and is
          // not added to the statement text; anything after its first token is ignored. Once a
          // delimiter is set, the ;, go and / rules below no longer apply.
          Matcher dm = delimiterPattern.matcher(trimmedLine);
          if (dm.matches()) {
            setDelimiter(dm.group(1));
          } else if (delimiter == null && (!BooleanUtils.isTrue(pendingStatement.blockFlag) && DbUtil.endsWithIgnoreCase(code, ";", true))) {
            endingDelimiter = ";";
          } else if (delimiter != null && ((!wordDelimiter && DbUtil.endsWithIgnoreCase(code, delimiter, true)) || (wordDelimiter && trimmedLine.equalsIgnoreCase(delimiter)))) {
            endingDelimiter = delimiter;
          } else if (delimiter == null && trimmedLine.equalsIgnoreCase("go")) {
            endingDelimiter = "go";
          } else if (delimiter == null && trimmedLine.equalsIgnoreCase("/")) {
            endingDelimiter = "/";
          } else {
            // A line that doesn't end the statement is kept whole, comments included, followed by
            // a line break.
            pendingStatement.sql.append(line);
            pendingStatement.sql.append("\n");
          }

          if (endingDelimiter != null) { //命令结束

            // The closing line is cut at its line comment, trailing whitespace is dropped, then
            // the delimiter's length is removed. Example: SELECT 1;  -- note gives SELECT 1;  then
            // SELECT 1; then SELECT 1, and a space is appended. A go line leaves only that space.
            String tempStatement = StringUtils.stripEnd(code, null);
            if (tempStatement.length() >= endingDelimiter.length()) {
              tempStatement = tempStatement.substring(0, tempStatement.length() - endingDelimiter.length());
            }

            pendingStatement.sql.append(tempStatement);
            pendingStatement.sql.append(" ");
            // endLine is the count of lines read so far, which is the number of the closing line.
            pendingStatement.endLine = lineReader.getLineNumber();

            dispatchStatement(conn, pendingStatement, lineReader);

            // Clearing it makes the next loop pass start a new statement at the following line.
            pendingStatement = null;
          }
        } else { //读取到流结尾
          
          // Text left without a delimiter at the end of the stream is still dispatched, then the
          // batch is drained so this file's queued statements run before control returns, also to
          // a parent script after a SOURCE file.
          if (pendingStatement != null) { //处理剩余命令
            pendingStatement.endLine = lineReader.getLineNumber();
            dispatchStatement(conn, pendingStatement, lineReader);
            pendingStatement = null;
          }

          try {              
            
            flushBatch(conn);
            // Without autoCommit each file's work, a SOURCE file's included, is committed when
            // that file ends.
            if (!autoCommit) conn.commit();
          } catch (final SQLException ex) {
            synchronized(this) {

              errorCount++;
            }

            // Without stopOnError a failed final flush or commit counts as one error and the
            // script still ends normally.
            if (stopOnError) throw ex;
          }

          break;
        }
      }
    } catch (final IOException ex) {
      throw new IOException(String.format("Error executing '%s': %s", pendingStatement, ex.toString()), ex);
    } finally {
      // This commit runs on every exit, normal or not, so with autoCommit off the statements that
      // did run are committed even after a stopOnError failure.
      if (!autoCommit) conn.commit();
    }
  }

  /**
   * 从BufferedReader中读取一行脚本内容（引号内容和块注释可跨越多行）。
   * <p>
   * 该方法会：
   * <ul>
   *   <li>识别注释（--、#、/* * /）</li>
   *   <li>处理字符串字面量和标识符（单引号、双引号、反引号、方括号）</li>
   *   <li>按数据库类型处理美元引号和反斜杠转义</li>
   *   <li>识别行结束（换行符、回车符）</li>
   * </ul>
   * </p>
   * 
   * @param in BufferedReader对象，用于读取SQL内容
   * @return 返回Pair对象，左侧为原始文本（包含注释），右侧为不含引号内容和注释的文本，
   *         如果读取到文件末尾则返回null
   * @throws IOException 读取过程中发生IO错误时抛出
   */
  private Pair<String, String> readStatement(final BufferedReader in) throws IOException {

    // lineCommentAt is reset on every call and set only when a -- or # comment ends the line, so
    // executeScript must read it before the next call.
    lineCommentAt = -1;

    try (
      StringWriter buf = new StringWriter();
      StringWriter pureBuf = new StringWriter();
    ) {
      int c;
      // Every character goes to buf; pureBuf gets the same text except quoted contents and comment
      // bodies after their opening character. Example: SELECT 'a;b' -- x gives the cleaned text
      // SELECT ' -.
      while ((c = in.read()) >= 0) {
        switch(c) {
          // A line break returns the line even when nothing was read, so an empty line gives two
          // empty strings rather than null.
          case 10: { //折行
            return new ImmutablePair(buf.toString(), pureBuf.toString());
          }
          case 13: { //折行
            // A lone CR also ends a line; mark(1) lets the peeked character be pushed back when it
            // isn't the LF of a CRLF pair.
            in.mark(1);
            //回车视为行结束：下一个字符不是换行则回退到上一位置
            if ((c = in.read()) != 10) in.reset();
            return new ImmutablePair(buf.toString(), pureBuf.toString());
          }
          default: {
            buf.write(c);
            pureBuf.write(c);
            switch(c) {
              case '\'': { //单引号，处理值结束

                int nextC, backslashCount;
                // Quoted text runs until a closing quote that isn't doubled, so 'it''s' stays one
                // value; line breaks inside the quotes become part of this same returned line.
                while ((nextC = in.read()) >= 0) {
                  buf.write(nextC);
                  if (nextC == '\'') {

                    backslashCount = 0;
                    switch(session.dbType) {
                      // For dbType 101 the backslashes right before the closing quote are counted
                      // backwards; an odd count means the quote is escaped. Example: 'it\'s' has
                      // one backslash, so the quote is skipped, while 'a\\' has two and closes the
                      // value.
                      case 101: { // 处理反斜杠转义

                        StringBuffer tmp = buf.getBuffer();
                        int i = tmp.length() - 2;
                        while (i >= 0 && tmp.charAt(i) == '\\') {
                          i--;
                          backslashCount++;
                        }
                        break;
                      }
                      default:
                        break;
                    }

                    if (backslashCount % 2 == 0) {
                      in.mark(1);
                      if ((nextC = in.read()) != '\'') {
                        in.reset();
                        break;
                      } else {
                        buf.write(nextC);
                        continue;
                      }
                    } else {
                      continue;
                    }
                  } else {
                    continue;
                  }
                }
                break;
              }
              // Double-quoted text follows the same rules as single quotes: a doubled double quote
              // stays inside, and dbType 101 counts backslashes.
              case '"': { //双引号，处理值结束

                int nextC, backslashCount;
                while ((nextC = in.read()) >= 0) {
                  buf.write(nextC);
                  if (nextC == '"') {

                    backslashCount = 0;
                    switch(session.dbType) {
                      case 101: { // 处理反斜杠转义

                        StringBuffer tmp = buf.getBuffer();
                        int i = tmp.length() - 2;
                        while (i >= 0 && tmp.charAt(i) == '\\') {
                          i--;
                          backslashCount++;
                        }
                        break;
                      }
                      default:
                        break;
                    }

                    if (backslashCount % 2 == 0) {
                      in.mark(1);
                      if ((nextC = in.read()) != '"') {
                        in.reset();
                        break;
                      } else {
                        buf.write(nextC);
                        continue;
                      }
                    } else {
                      continue;
                    }
                  } else {
                    continue;
                  }
                }
                break;
              }
              case '`': { //反引号，处理值结束

                // Backtick identifiers have no backslash escape; only a doubled backtick stays
                // inside.
                int nextC;
                while ((nextC = in.read()) >= 0) {
                  buf.write(nextC);
                  if (nextC == '`') {
                    in.mark(1);
                    if ((nextC = in.read()) != '`') {
                      in.reset();
                      break;
                    } else {
                      buf.write(nextC);
                      continue;
                    }
                  } else {
                    continue;
                  }
                }
                break;
              }
              case '/': { //读取可能存在的注释，特征为以/*开始
                in.mark(1);
                if ((c = in.read()) != '*') {
                  in.reset();
                  break;
                } else {
                  buf.write(c);
                  int nextC;
                  while ((nextC = in.read()) >= 0) {
                    buf.write(nextC);
                    if (nextC == '*') {
                      in.mark(1);
                      if ((nextC = in.read()) != '/') {
                        in.reset();
                        continue;
                      } else {
                        buf.write(nextC);
                        break;
                      }
                    } else {
                      continue;
                    }
                  }
                  break;
                }
              }
              // A single - is ordinary text. On --, lineCommentAt is the index of the first - in
              // buf, and readLine consumes the rest of the line with its line break, so the
              // comment always ends the returned line.
              case '-': { //读取可能存在的注释，特征为以--开始
                in.mark(1);
                if ((c = in.read()) != '-') {
                  in.reset();
                  break;
                } else {
                  lineCommentAt = buf.getBuffer().length() - 1;
                  buf.write(c);
                  String restOfLine = in.readLine();
                  if (restOfLine != null) buf.write(restOfLine);
                  // For dbType 101 "--" opens a comment only before whitespace, so "5--3;" still ends.
                  if (session.dbType == 101 && StringUtils.isNotEmpty(restOfLine) && !Character.isWhitespace(restOfLine.charAt(0))) lineCommentAt = -1;
                  return new ImmutablePair(buf.toString(), pureBuf.toString());
                }
              }
              case '$': {
                switch(session.dbType) {
                  // Example: in $$ a; b $$ the empty tag is read at once and the next pair of $
                  // closes it; in $fn$ ... $fn$ an inner $x$ is a mismatch and scanning goes on.
                  // Other dbTypes treat $ as ordinary text.
                  case 104: //美元引号：先读取标签，再读到相同标签为止，内容在清理文本中以空格代替
                    StringBuffer marker = new StringBuffer();
                    int nextC;
                    while ((nextC = in.read()) >= 0) {
                      buf.write(nextC);
                      if (nextC == '$') {
                        break;
                      } else {
                        marker.append(nextC);
                      }                      
                    }                    
                    
                    int dollarCount = 0;
                    StringBuffer tag = new StringBuffer();
                    // dollarCount counts '$' seen since the last candidate start. Characters after
                    // the first '$' form the candidate tag and the second '$' compares it. On a
                    // mismatch that '$' opens a new candidate. Tags compare ignoring case.
                    while ((nextC = in.read()) >= 0) {
                      buf.write(nextC);
                      if (nextC == '$') {
                        dollarCount++;
                        if(dollarCount < 2) continue;                        
                        if(marker.toString().equalsIgnoreCase(tag.toString())) {
                          break;
                        } else {
                          dollarCount = 1;
                          tag.setLength(0);
                        }
                      } else {
                        if(dollarCount == 1) tag.append(nextC);
                      }
                    }
                    pureBuf.write(' ');                    
                    break;
                  default:
                    break;
                }
                break;
              }
              case '#': { //读取可能存在的注释，特征为以#开始
                switch(session.dbType) {
                  // Only dbType 101 treats # as a line comment; lineCommentAt marks the # and
                  // readLine consumes the rest of the line.
                  case 101: //#单行注释
                    lineCommentAt = buf.getBuffer().length() - 1;
                    String restOfLine;
                    if ((restOfLine = in.readLine()) != null) buf.write(restOfLine);
                    return new ImmutablePair(buf.toString(), pureBuf.toString());
                  default:
                    break;
                }
                break;
              }
              case '[': { //处理方括号
                // Square-bracket identifiers run to a ] that isn't doubled, so ]] stays inside.
                int nextC;
                while ((nextC = in.read()) >= 0) {
                  buf.write(nextC);
                  if (nextC == ']') {
                    in.mark(1);
                    if ((nextC = in.read()) != ']') {
                      in.reset();
                      break;
                    } else {
                      buf.write(nextC);
                      continue;
                    }
                  } else {
                    continue;
                  }
                }
                break;
              }
            }
          }
        }
      }
      // A last line without a line break is still returned at the end of the stream; only an empty
      // buffer gives null.
      String finalSql = buf.toString();
      if (finalSql.length() == 0) {
        return null;
      } else {
        return new ImmutablePair(finalSql, pureBuf.toString());
      }
    }
  }

  /**
   * 分发SQL语句，决定是执行SOURCE命令还是普通SQL语句。
   * <p>
   * 如果语句是SOURCE命令，则递归执行嵌套文件；
   * 否则作为普通SQL语句执行。
   * </p>
   * 
   * @param conn 数据库连接对象
   * @param statement 待执行的PendingStatement对象
   * @param lineReader 当前脚本的行读取器
   * @throws IOException 读取嵌套文件时发生IO错误
   * @throws SQLException 执行出错且stopOnError为true时抛出
   */
  private void dispatchStatement(final Connection conn, PendingStatement statement, LineNumberReader lineReader) throws IOException, SQLException {

    // An empty statement occurs at the end of every stream whose last statement was already ended,
    // since executeScript makes a new one before the final read.
    if (statement.sql.length() == 0) return;

    // The pattern must match the whole text, so SOURCE works only as a statement of its own:
    // SOURCE init.sql; becomes SOURCE init.sql plus a space and yields the path init.sql. Comment
    // lines collected before it make it run as ordinary SQL.
    Matcher sm = sourcePattern.matcher(statement.sql);
    if (sm.matches()) {
      runSourceFile(conn, sm.group(1));
    } else {
      executeStatement(conn, statement);
    }
  }

  /**
   * 执行SOURCE命令指定的嵌套SQL文件。
   * <p>
   * 该方法会递归调用executeScript来执行嵌套文件中的SQL语句。
   * </p>
   * 
   * @param conn 数据库连接对象
   * @param path 嵌套文件相对于baseDir的路径
   * @throws IOException 读取文件时发生IO错误
   * @throws SQLException 执行出错且stopOnError为true时抛出
   */
  private void runSourceFile(final Connection conn, final String path) throws IOException, SQLException {

    // Relative paths resolve against the working directory captured when the runner was created.
    // Nested files are read like the script itself, skipping a byte order mark. They share the
    // delimiter, batch and statement state, so a DELIMITER set inside still applies after return.
    File file = new File(baseDir, path);
    progress.setTotal(fileSize += file.length());
    try (
      InputStreamReader fr = new InputStreamReader(new BOMInputStream(new FileInputStream(file),
        ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE), encoding);
      BufferedReader br = new BufferedReader(fr)
    ) {
      // Errors and counters accumulate in the same fields, and a stopOnError failure inside the
      // nested file also leaves through the parent's executeScript.
      executeScript(conn, br);
    }
  }

  /**
   * 执行单条SQL语句。
   * <p>
   * 该方法会：
   * <ul>
   *   <li>识别INSERT/UPDATE/DELETE语句并使用批处理</li>
   *   <li>其他类型语句先执行已积累的批处理，再直接执行</li>
   *   <li>管理批处理大小和字节数</li>
   *   <li>处理自动提交和手动提交</li>
   *   <li>更新错误计数</li>
   *   <li>根据stopOnError决定是否抛出异常</li>
   * </ul>
   * </p>
   * 
   * @param conn 数据库连接对象
   * @param statement 待执行的PendingStatement对象
   * @throws SQLException 执行过程中发生错误时抛出（如果stopOnError为true）
   */
  private void executeStatement(final Connection conn, PendingStatement statement) throws SQLException {
    
    // The parameter statement is the pending statement; the JDBC Statement is reached as
    // this.statement.
    String sql = null;
    boolean inBatch = false;
    try {

      sql = statement.sql.toString();
      if (StringUtils.isBlank(sql)) return;
      
      // statementCount counts every non-blank statement, batched or not, so flushes at multiples
      // of batchSize and commits at multiples of batchSize * 10 follow the overall statement
      // number, not the batch length.
      statementCount++;
      if("insert".equalsIgnoreCase(statement.keyword) || "update".equalsIgnoreCase(statement.keyword) || "delete".equalsIgnoreCase(statement.keyword)) {        
        
        inBatch = true;
        
        // batchStartLine keeps the first line of the oldest queued statement, so a batch error
        // reports the range from there to the current statement's endLine.
        if(batchStartLine < 0) batchStartLine = statement.startLine;
        
        this.statement.addBatch(sql);
        // batchSqls mirrors the JDBC batch so flushBatch can rerun the statements one at a time.
        batchSqls.add(sql);
        
        batchChars += sql.length();        
        
        // Example with batchSize 2000: after 1500 other statements, the 500th queued insert is
        // statement 2000 and flushes a batch of 500.
        boolean itemsFull = statementCount % batchSize == 0;
        // batchChars counts characters, not bytes, and the limit is 2000 * 1024 = 2,048,000
        // characters.
        boolean charsFull = batchChars > 2000 * 1024;
        if(itemsFull || charsFull) {
          flushBatch(conn);
          batchChars = 0;
          // Without autoCommit a flush triggered by size commits too. Count-based commits happen
          // every batchSize * 10 statements, e.g. every 20000 with the default 2000.
          if(!autoCommit && (statementCount % (batchSize * 10) == 0 || charsFull)) {
            conn.commit();
          }
          batchStartLine = -1;
        }
      } else {
        
        // inBatch stays true during this flush so a failure there reports batchStartLine; it turns
        // false before the statement itself runs, so its own error reports its own startLine.
        inBatch = true;
        flushBatch(conn);
        inBatch = false;
        this.statement.execute(sql);
        // Running a statement directly ends the batch, so its character count and start line are
        // cleared.
        batchChars = 0;
        if(!autoCommit && statementCount % (batchSize * 10) == 0) {
          conn.commit();
        }
        batchStartLine = -1;
      }
    } catch (final SQLException ex) {

      synchronized(this) {

        errorCount++;
      }

      if (stopOnError) {
        long startLine = inBatch ? batchStartLine : statement.startLine;
        throw new SQLException("Execution error on lines " + startLine + " to " + statement.endLine + ".\n" + ex.getMessage(), ex);
      }
    }
  }

  /**
   * Runs the queued statements. Without stopOnError in autoCommit mode the batch runs as one
   * transaction; when it fails, it is rolled back and its statements run one at a time, so only
   * the failing ones are lost, each counted as an error.
   */
  private void flushBatch(final Connection conn) throws SQLException {
    // In the other modes, or with an empty list, the batch just runs and any failure goes to the
    // caller, which counts and handles it.
    boolean oneByOne = !stopOnError && autoCommit && !batchSqls.isEmpty();
    try {
      // Turning auto-commit off makes the batch all-or-nothing, so the rollback below undoes every
      // statement of it before they are retried.
      if (oneByOne) conn.setAutoCommit(false);
      statement.executeBatch();
      if (oneByOne) conn.commit();
    } catch (final SQLException ex) {
      if (!oneByOne) throw ex;
      // After the rollback the JDBC batch is cleared and auto-commit restored, so each retried
      // statement commits on its own. Example: a batch of 100 inserts where one fails ends with 99
      // inserts committed and errorCount up by one.
      conn.rollback();
      statement.clearBatch();
      conn.setAutoCommit(true);
      for (String sql : batchSqls) {
        try {
          statement.execute(sql);
        } catch (final SQLException e) {
          synchronized(this) {

            errorCount++;
          }
        }
      }
    } finally {
      if (oneByOne) conn.setAutoCommit(true);
      // The list is emptied on every path, also when the exception is thrown, so the next batch
      // starts without old statements.
      batchSqls.clear();
    }
  }
}
