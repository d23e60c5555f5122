package com.lantatia.progress;

import java.util.HashSet;

/**
 * 块关键字集合类。
 * <p>
 * 该类继承自HashSet，预定义了代码块语句的起始关键字，用于识别和处理块语句。
 * 它是一个简单的数据结构类，用于存储和查询关键字。
 * </p>
 * <p>
 * 该类被ScriptRunner使用，用于判断SQL语句是否为代码块。
 * </p>
 * <p>
 * 包含的关键字：
 * <ul>
 *   <li>"declare" - 块的声明部分</li>
 *   <li>"begin" - 块的执行部分</li>
 *   <li>"if" - 条件语句</li>
 *   <li>"while" - 循环语句</li>
 * </ul> 
 * </p>
 */
final class BlockKeywords extends HashSet {

  /**
   * 构造函数。
   * <p>
   * 初始化集合并添加预定义的关键字。
   * </p>
   */
  BlockKeywords() {

    // Lower-case first words that mark a statement as a block at once, so ';' stops ending it.
    add("declare");
    add("begin");
    add("if");
    add("while");
  }
}
