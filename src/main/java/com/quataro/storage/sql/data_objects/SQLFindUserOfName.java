/*
 * A query bean that loads one SQLFUSEUser by login name through readFromDB on the given
 * connection. It returns a one-element Vector when found and an empty Vector otherwise, which
 * getUserWithName reads as no user.
 */
package com.quataro.storage.sql.data_objects;

import com.quataro.storage.DatabaseException;
import com.quataro.storage.sql.SQLObjectQueryBean;

import java.sql.Connection;
import java.util.Vector;

public class SQLFindUserOfName implements SQLObjectQueryBean {
  private String name;

  SQLFindUserOfName(String name){
    this.name = name;
  }


  public Vector execute(Connection con) throws DatabaseException {
    Vector result = new Vector();
    SQLFUSEUser fuser = new SQLFUSEUser();
    if (!fuser.readFromDB(con, name)) return new Vector(0);

    result.addElement(fuser);
    return result;
  }

  public String toString(){
      return "sql impl. of FindUserOfName; name=" + name;
  }
}
