package com.lantatia.progress;

/**
 * 待执行SQL语句的包装类。
 * <p>
 * 该类用于临时存储和管理待执行的SQL语句，包括语句内容、位置信息和状态信息。
 * 它是一个简单的数据结构类，主要用于在ScriptRunner中管理SQL语句的执行过程。
 * </p>
 * <p>
 * 主要属性：
 * <ul>
 *   <li>sql - SQL语句内容</li>
 *   <li>startLine - 语句开始行号</li>
 *   <li>endLine - 语句结束行号</li>
 *   <li>keyword - SQL语句关键字（如insert、update等）</li>
 *   <li>blockFlag - 是否为块语句标志</li>
 *   <li>blockDepth - 块语句嵌套深度</li>
 * </ul> 
 * </p>
 */
final class PendingStatement {

  /**
   * SQL语句内容。
   */
  public StringBuilder sql = new StringBuilder();

  /**
   * 语句开始的行号。
   * 默认值为-1，表示未设置。
   */
  public long startLine = -1;

  /**
   * 语句结束的行号。
   * 默认值为-1，表示未设置。
   */
  public long endLine = -1;

  /**
   * SQL语句的关键字（如insert、update、delete等）。
   * 默认值为null，表示未识别。
   */
  public String keyword = null;

  /**
   * 是否为块语句（如PL/SQL代码块、存储过程等）。
   * 默认值为null，表示未识别。
   */
  public Boolean blockFlag = null;

  /**
   * 块语句的嵌套深度。
   * 默认值为0，表示未进入块语句。
   */
  public int blockDepth = 0;
}
