/*
 * Keeps a user's data as strings in a Properties map and moves it between that map and two tables:
 * the fixed columns of fuse_user, and extra name/value rows in user_params joined to par_type by
 * name. Keys listed in fuseUserKeys map to fuse_user columns, and any other key set through
 * setProperty is treated as a user param. Loading (loadById, or readFromDB by id or login name)
 * replaces the map, fills it from the fuse_user row, then adds the params. insert and update write
 * the row first and the params second. SQLFindUserOfId and SQLFindUserOfName wrap the loads as
 * query beans that getUserById and getUserWithName run through the database proxy.
 */
package com.quataro.storage.sql.data_objects;

import com.quataro.FUSEEnvironment;
import com.quataro.Log;
import com.quataro.storage.DatabaseException;
import com.quataro.storage.data_objects.FUSEUser;
import com.quataro.storage.data_objects.NullObject;
import com.quataro.storage.data_objects.UserExistsException;
import com.quataro.storage.sql.SQLDataObject;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SQLFUSEUser extends FUSEUser implements SQLDataObject {
  public static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  /**
   * All user data lives here as String values or NullObject placeholders; each load swaps in a new
   * map, so nothing from before the load survives.
   */
  private Properties properties = null;

  /**
   * Keys stored as fuse_user columns (plus the id); insertUserParams and toFusePString skip these,
   * so every other key counts as a user param. Both spellings of the phone key are listed, so
   * neither is sent to user_params.
   */
  private Vector fuseUserKeys = null;

  public SQLFUSEUser() {
    properties = new Properties();
    fuseUserKeys = new Vector();
    fuseUserKeys.addElement("id");
    fuseUserKeys.addElement("name");
    fuseUserKeys.addElement("password");
    fuseUserKeys.addElement("figure");
    fuseUserKeys.addElement("sex");
    fuseUserKeys.addElement("realname.first");
    fuseUserKeys.addElement("realname.last");
    fuseUserKeys.addElement("phonenumber");
    fuseUserKeys.addElement("phoneNumber");
    fuseUserKeys.addElement("email");
    fuseUserKeys.addElement("address");
    fuseUserKeys.addElement("post_location");
    fuseUserKeys.addElement("zipcode");
    fuseUserKeys.addElement("age");
    fuseUserKeys.addElement("custom");

    // A new user gets the current time in milliseconds as a provisional id, so getId can parse
    // something before any load or insert; insert overwrites it with the database id.
    properties.put("id", String.valueOf(System.currentTimeMillis()));
  }

  /**
   * Deletes by login name, not by id, so the row removed is whichever fuse_user row has loginname
   * equal to getName(); user_params rows are left as they are.
   */
  public void delete(Connection con) throws DatabaseException {
    PreparedStatement stmt = null;
    try {
      stmt = con.prepareStatement("DELETE FROM fuse_user WHERE loginname=?");
      stmt.setString(1, getName());
      stmt.executeUpdate();
      stmt.close();
    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error in delete()");
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException e) {
        Log.error(e);
        throw new DatabaseException("SQL Error in delete(): finally");
      }
    }
  }

  public String getAddress() {
    return getPropertyString("address");
  }

  /**
   * Returns 0 both when no age is set and when the stored text is not an integer, e.g. "abc" gives
   * 0; a NULL age column comes back as null from getPropertyString and also gives 0.
   */
  public int getAge() {
    String ageStr = getPropertyString("age");
    int age = 0;
    if (ageStr != null) {
      try {
        age = Integer.parseInt(ageStr);
      } catch (Exception exc) {
        // unparsable age counts as 0
      }
      return age;
    }
    return 0;
  }

  public String getCustomData() {
    return getPropertyString("custom");
  }

  public String getEmail() {
    return getPropertyString("email");
  }

  public String getFigure() {
    return getPropertyString("figure");
  }

  /**
   * Parses the raw map value, so it throws NumberFormatException if "id" was removed or replaced
   * with non-numeric text through setProperty.
   */
  public long getId() {
    return Long.parseLong((String) properties.get("id"));
  }

  /**
   * Looks up the database id by the current login name and returns -1 when no row matches, which
   * update treats as a missing user.
   */
  private long getMyId(Connection con) throws DatabaseException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long myId = -1;
    try {
      // get my id from database
      stmt = con.prepareStatement("SELECT id FROM fuse_user WHERE loginname=?");
      stmt.setString(1, getName());
      rs = stmt.executeQuery();
      if (rs.next()) {
        myId = rs.getLong("id");
      }
      stmt.close();
    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error in getMyId(): selecting user");
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException e) {
        Log.error(e);
        throw new DatabaseException("SQL Error in getMyId(): finally");
      }
    }
    return myId;
  }

  public String getName() {
    return getPropertyString("name");
  }

  public String getPassword() {
    return getPropertyString("password");
  }

  public String getPhoneNumber() {
    return getPropertyString("phonenumber");
  }

  public String getPostLocation() {
    return getPropertyString("post_location");
  }

  public String getProperty(String key) {
    return getPropertyString(key);
  }

  /**
   * Turns the NullObject placeholder that setUserProperties stores for NULL columns back into
   * null; a key that is absent also gives null.
   */
  private String getPropertyString(String key) {
    if (properties.get(key) instanceof NullObject) {
      return null;
    }
    return (String) properties.get(key);
  }

  public String getRealFirstName() {
    return getPropertyString("realname.first");
  }

  public String getRealLastName() {
    return getPropertyString("realname.last");
  }

  public String getSex() {
    return getPropertyString("sex");
  }

  /**
   * A single result is returned as the user; no rows, or more than one, gives null.
   */
  public FUSEUser getUserById(long id) throws DatabaseException {
    try {
      SQLFindUserOfId dbq = new SQLFindUserOfId(id);
      Vector result = FUSEEnvironment.getDatabaseProxy().getDatabase().query(dbq);

      if (result.size() == 1) {
        return (FUSEUser) result.elementAt(0);
      } else return null;
    } catch (RemoteException e) {
      Log.error(e);
      throw new DatabaseException(e.getMessage()); // not a missing user
    }
  }

  public FUSEUser getUserWithName(String name) throws DatabaseException {
    try {
      SQLFindUserOfName dbq = new SQLFindUserOfName(name);
      Vector result = FUSEEnvironment.getDatabaseProxy().getDatabase().query(dbq);

      if (result.size() == 1) {
        return (FUSEUser) result.elementAt(0);
      } else return null;
    } catch (RemoteException e) {
      Log.error(e);
      throw new DatabaseException(e.getMessage()); // not a missing user
    }
  }

  public String getZipCode() {
    return getPropertyString("zipcode");
  }

  /**
   * Needs a name. It checks that the login name is free, inserts the row, reads the generated id
   * back by login name, stores it in the map, and then writes the params under that id.
   */
  public void insert(Connection con) throws DatabaseException {
    String sql;
    PreparedStatement pstmt = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    if (getName() == null) {
      throw new DatabaseException("User does not have a name!");
    }

    try {
      // first, check if the username exists
      stmt = con.prepareStatement("SELECT * FROM fuse_user WHERE loginname=?");
      stmt.setString(1, getName());
      rs = stmt.executeQuery();
      // An existing row with this login name stops the insert with UserExistsException before
      // anything is written.
      if (rs.next()) {
        stmt.close();
        throw new UserExistsException();
      }
      stmt.close();
    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error in insert(): select");
    }

    try {
      // id is passed as NULL so the database assigns it; setPreparedValues fills the 13
      // placeholders in this column order, and created and updated come from NOW().
      sql = "INSERT INTO fuse_user (id, loginname, password, figure, sex, firstname, lastname, phone, email, address, city, zipcode, age, extra, created, updated) VALUES (NULL, ?,?,?,?,?,?,?,?,?,?,?,?,?, NOW(), NOW())";
      pstmt = con.prepareStatement(sql);
      setPreparedValues(pstmt);

      pstmt.executeUpdate();
      pstmt.close();

      // The id has to be read back before insertUserParams runs, because param rows are keyed by
      // it; the lookup is by login name, which the uniqueness check above keeps unambiguous.
      properties.put("id", String.valueOf(getMyId(con)));
      insertUserParams(con, (String) properties.get("id"));

    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error in insert(): insert");
    } finally {
      try {
        if (pstmt != null) pstmt.close();
        if (stmt != null) stmt.close();
      } catch (SQLException e) {
        Log.error(e);
        throw new DatabaseException("SQL Error in insert(): finally");
      }
    }
  }

  /**
   * Writes each map key that is not a fuse_user column as one user_params row, getting par_type_id
   * by selecting the par_type rows whose name equals the key. A key with no par_type row writes
   * nothing. REPLACE overwrites a row that collides on a table key instead of failing, so update
   * can call this again.
   */
  private void insertUserParams(Connection con, String userId) throws DatabaseException {
    PreparedStatement userParamStmt = null;
    Enumeration propEnum = properties.keys();
    String key, value = null;

    try {
      while (propEnum.hasMoreElements()) {
        key = (String) propEnum.nextElement();

        // only keys that are not columns of fuse_user go to user_params
        if (!fuseUserKeys.contains(key)) {
          value = getPropertyString(key);

          userParamStmt = con.prepareStatement("REPLACE INTO user_params (user_id, value, par_type_id)  SELECT " + userId + ", ?, id FROM par_type WHERE name = ?");
          userParamStmt.setString(1, String.valueOf(value));
          userParamStmt.setString(2, key);
          userParamStmt.executeUpdate();
          userParamStmt.close();
        }
      }
    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error in insertUserParams()");
    } finally {
      try {
        if (userParamStmt != null) userParamStmt.close();
      } catch (SQLException e) {
        Log.error(e);
        throw new DatabaseException("SQL Error in insert(): finally");
      }
    }


  }

  /**
   * When sex is unset or NULL, both isFemale and isMale return false.
   */
  public boolean isFemale() {
    return "Female".equals(getSex());
  }

  public boolean isMale() {
    return "Male".equals(getSex());
  }

  /**
   * Clears the map before reading, so an id with no row returns false and leaves this object
   * without its old values, including the provisional id. When a row is found, each user_params
   * value joined with its par_type name is then added under that name.
   */
  public boolean loadById(Connection con, long id) throws DatabaseException {
    Statement stmt = null;
    ResultSet rs = null;

    try {
      properties = new Properties();

      stmt = con.createStatement();
      String sql = "SELECT * FROM fuse_user WHERE id='" + id + "'";
      rs = stmt.executeQuery(sql);


      if (!setUserProperties(properties, rs)) {
        return false;
      }
      stmt.close();

      // now fetch the user params
      stmt = con.createStatement();
      // Uses the id that setUserProperties just stored, so the params fetched belong to the row
      // actually loaded.
      sql = "SELECT * FROM user_params, par_type WHERE user_id=" + properties.get("id") + " AND user_params.par_type_id = par_type.id";
      rs = stmt.executeQuery(sql);
      setUserParams(properties, rs);

      stmt.close();
    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error in readFromDB()");
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException e) {
        Log.error(e);
        throw new DatabaseException("SQL Error in readFromDB(): finally");
      }
    }
    return true;
  }

  /**
   * Entry point used by SQLFindUserOfId; it loads exactly as loadById does.
   */
  boolean readFromDB(Connection con, long id) throws DatabaseException {
    return loadById(con, id);
  }

  /**
   * Same two-step load as loadById but keyed by login name; the prepared statement is kept in stmt
   * so the finally block also closes it.
   */
  boolean readFromDB(Connection con, String loginName) throws DatabaseException {
    Statement stmt = null;
    ResultSet rs = null;

    try {
      properties = new Properties();

      PreparedStatement loginStmt = con.prepareStatement("SELECT * FROM fuse_user WHERE loginname=?");
      stmt = loginStmt;
      loginStmt.setString(1, loginName);
      rs = loginStmt.executeQuery();


      if (!setUserProperties(properties, rs)) {
        return false;
      }
      stmt.close();

      // now fetch the user params
      stmt = con.createStatement();
      String sql = "SELECT * FROM user_params, par_type WHERE user_id=" + properties.get("id") + " AND user_params.par_type_id = par_type.id";
      rs = stmt.executeQuery(sql);
      setUserParams(properties, rs);

      stmt.close();
    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error in readFromDB()");
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException e) {
        Log.error(e);
        throw new DatabaseException("SQL Error in readFromDB(): finally");
      }
    }
    return true;
  }

  /**
   * Removing a column key makes its getter return null and binds NULL on the next insert or
   * update. Removing a param key does not delete its user_params row, because insertUserParams
   * only writes keys that are present.
   */
  public void removeProperty(String key) {
    properties.remove(key);
  }

  /**
   * Properties rejects null values, so passing null to a string setter throws
   * NullPointerException; clear a field with removeProperty instead.
   */
  public void setAddress(String address) {
    properties.put("address", address);
  }

  /**
   * Age is stored as text, e.g. 25 becomes "25"; getAge and setPreparedValues parse it back.
   */
  public void setAge(int age) {
    properties.put("age", String.valueOf(age));
  }

  public void setCustomData(String data) {
    properties.put("custom", data);
  }

  public void setEmail(String email) {
    properties.put("email", email);
  }

  public void setFigure(String uri) {
    properties.put("figure", uri);
  }

  public void setName(String name) {
    properties.put("name", name);
  }

  public void setPassword(String password) {
    properties.put("password", password);
  }

  public void setPhoneNumber(String phonenumber) {
    properties.put("phonenumber", phonenumber);
  }

  public void setPostLocation(String loc) {
    properties.put("post_location", loc);
  }

  /**
   * Binds 13 parameters in the column order that both the INSERT in insert and the UPDATE in
   * update expect, so reordering these calls changes what both statements write.
   */
  private void setPreparedValues(PreparedStatement pstmt) throws SQLException {
    pstmt.setString(1, getPropertyString("name"));
    pstmt.setString(2, getPropertyString("password"));
    pstmt.setString(3, getPropertyString("figure"));
    pstmt.setString(4, getPropertyString("sex"));
    pstmt.setString(5, getPropertyString("realname.first"));
    pstmt.setString(6, getPropertyString("realname.last"));
    pstmt.setString(7, getPropertyString("phonenumber"));
    pstmt.setString(8, getPropertyString("email"));
    pstmt.setString(9, getPropertyString("address"));
    pstmt.setString(10, getPropertyString("post_location"));
    pstmt.setString(11, getPropertyString("zipcode"));
    // Age is bound as an int: a missing value gives 0, and unparsable text is logged and also
    // bound as 0, e.g. "12a" gives 0.
    String ageStr = getPropertyString("age");
    int age = 0;
    if (ageStr != null) {
      try {
        age = Integer.parseInt(ageStr);
      } catch (Exception exc) {
        Log.error("SQLFUSEUser:Couldn't parseInt(age). age=" + ageStr);
      }
    }
    pstmt.setInt(12, age);
    pstmt.setString(13, getPropertyString("custom"));
  }

  /**
   * A key outside fuseUserKeys becomes a user param that insert and update write and toFusePString
   * lists; a key inside it replaces the matching column value.
   */
  public void setProperty(String key, String value) {
    properties.put(key, value);
  }

  public void setRealFirstName(String name) {
    properties.put("realname.first", name);
  }

  public void setRealLastName(String name) {
    properties.put("realname.last", name);
  }

  public void setRealName(String firstName, String lastName) {
    setRealFirstName(firstName);
    setRealLastName(lastName);
  }

  /**
   * Only "Male" or "Female" is ever stored here, matching the strings isMale and isFemale compare
   * against.
   */
  public void setSex(boolean male) {
    String s;
    if (male) {
      s = "Male";
    } else {
      s = "Female";
    }

    properties.put("sex", s);
  }

  /**
   * Each joined row adds its par_type name as key and its param text as value. String.valueOf
   * turns a NULL column into the text "null", not a NullObject. Params are read after the
   * fuse_user row, so a param whose name equals a column key replaces that value, and a later row
   * with the same name replaces an earlier one.
   */
  private void setUserParams(Properties props, ResultSet rs) throws DatabaseException {
    String key = null, value = null;

    try {
      while (rs.next()) {
        key = String.valueOf(rs.getString("name"));
        value = String.valueOf(rs.getString("value"));
        props.put(key, value);
      }
    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error");
    }

  }

  /**
   * Reads only the first row of the result and returns false when there is none. Column names
   * differ from map keys in places, e.g. loginname becomes name, city becomes post_location, phone
   * becomes phonenumber, and extra becomes custom.
   */
  private boolean setUserProperties(Properties props, ResultSet rs) throws DatabaseException {
    String s = null;

    try {
      if (!rs.next()) return false;

      props.put("id", String.valueOf(rs.getInt("id")));
      props.put("name", rs.getString("loginname"));
      props.put("password", rs.getString("password"));
      // s holds each column value so it is read only once before the null test.
      props.put("figure", ((s = rs.getString("figure")) != null ? s : new NullObject()));
      // NULL columns are stored as NullObject, since Properties can't hold null
      props.put("sex", ((s = rs.getString("sex")) != null ? s : new NullObject()));
      props.put("realname.first", ((s = rs.getString("firstname")) != null ? s : new NullObject()));
      props.put("realname.last", ((s = rs.getString("lastname")) != null ? s : new NullObject()));
      props.put("phonenumber", ((s = rs.getString("phone")) != null ? s : new NullObject()));
      props.put("email", ((s = rs.getString("email")) != null ? s : new NullObject()));
      props.put("address", ((s = rs.getString("address")) != null ? s : new NullObject()));

      props.put("post_location", ((s = rs.getString("city")) != null ? s : new NullObject()));
      props.put("zipcode", ((s = rs.getString("zipcode")) != null ? s : new NullObject()));
      // Age checks getObject for NULL first because getInt returns 0 for NULL, which would look
      // the same as a real age of 0.
      props.put("age", rs.getObject("age") != null ? String.valueOf(rs.getInt("age")) : new NullObject());

      System.out.println("SQLFUSEUser: age from database=" + props.get("age"));

      props.put("custom", ((s = rs.getString("extra")) != null ? s : new NullObject()));

      return true;
    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error");
    }
  }

  public void setZipCode(String zipcode) {
    properties.put("zipcode", zipcode);
  }

  /**
   * Appends one carriage-return-prefixed key=value line for each param key after the base class's
   * text. Properties gives no fixed enumeration order, so the param lines come in no set order.
   */
  public String toFusePString() {
    StringBuffer sb = new StringBuffer(1024);
    sb.append(super.toFusePString());
    Enumeration propEnum = properties.keys();
    String key = null, value = null;

    while (propEnum.hasMoreElements()) {
      key = (String) propEnum.nextElement();

      if (!fuseUserKeys.contains(key)) {
        value = getPropertyString(key);
        sb.append("\r" + key + "=" + value);
      }
    }
    return sb.toString();
  }

  /**
   * Finds the row by the current login name, so a name changed through setName fails with "User
   * doesn't exist" unless the new name already has a row. It writes every column under the found
   * id and then replaces params; params removed from the map stay in user_params.
   */
  public void update(Connection con) throws DatabaseException {
    String sql;
    PreparedStatement pstmt = null;

    long myId = getMyId(con);
    if (myId == -1) {
      throw new DatabaseException("User doesn't exist");
    }
    try {
      sql = "UPDATE fuse_user SET loginname=?, password=?, figure=?, sex=?, firstname=?, lastname=?, phone=?, email=?, address=?, city=?, zipcode=?, age=?, extra=? WHERE id=" + myId;
      pstmt = con.prepareStatement(sql);
      setPreparedValues(pstmt);
      pstmt.executeUpdate();
      pstmt.close();

      // on update, replace all params that are in HashTable
      insertUserParams(con, String.valueOf(myId));

    } catch (SQLException e) {
      Log.error(e);
      throw new DatabaseException("SQL Error in update()");
    } finally {
      try {
        if (pstmt != null) pstmt.close();
      } catch (SQLException e) {
        Log.error(e);
        throw new DatabaseException("SQL Error in update(): finally");
      }
    }
  }
}
