package com.lantatia.progress;

import java.util.HashSet;

/**
 * CREATE/ALTER关键字集合类。
 * <p>
 * 该类继承自HashSet，预定义了SQL语句的关键字，用于识别和处理CREATE、ALTER等语句。
 * 它是一个简单的数据结构类，用于存储和查询关键字。
 * </p>
 * <p>
 * 该类被ScriptRunner使用，用于判断SQL语句的类型。
 * </p>
 * <p>
 * 包含的关键字：
 * <ul>
 *   <li>"create" - 创建数据库对象的语句</li>
 *   <li>"alter" - 修改数据库对象的语句</li>
 * </ul> 
 * </p>
 */
final class CreateAlterKeywords extends HashSet {

  /**
   * 构造函数。
   * <p>
   * 初始化集合并添加预定义的关键字。
   * </p>
   */
  CreateAlterKeywords() {

    // Lower-case first words whose statements are classified further by whether table/view or a
    // routine word follows.
    add("create");
    add("alter");
  }
}
