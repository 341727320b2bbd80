/*
 * Stand-in for the JDBC-ODBC bridge (gone from Java since 8) together with the Microsoft Excel
 * ODBC driver behind it. It takes the workbook from the DBQ= part of a DSN-less connection string,
 * e.g. "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ=example/users.xls", and answers
 * "Select * from [Sheet1$]": the named sheet, whose first row gives the column names and each
 * later row one result row. Apache POI reads the workbook. Only what ExceltoLDIF calls is answered.
 */
package sun.jdbc.odbc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class JdbcOdbcDriver implements Driver {

  /* registered when ExceltoLDIF loads the class by name */
  static {
    try {
      DriverManager.registerDriver(new JdbcOdbcDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:odbc:");
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    String path = null;
    for (String part : url.substring("jdbc:odbc:".length()).split(";"))
      if (part.trim().toUpperCase().startsWith("DBQ="))
        path = part.trim().substring(4);
    if (path == null)
      throw new SQLException("No DBQ= workbook in the connection string " + url);
    File workbook = new File(path);
    if (!workbook.isFile())
      throw new SQLException("Workbook not found: " + path);
    return answer(Connection.class, (proxy, method, args) -> {
      if (method.getName().equals("close"))
        return null;
      // Any other Connection method throws, whereas a real JDBC connection also answers calls such
      // as prepareStatement.
      if (!method.getName().equals("createStatement"))
        throw new SQLFeatureNotSupportedException(method.getName());
      return answer(Statement.class, (p, m, a) -> {
        // Only the bracketed sheet name is read from the query; the rest of the SQL, such as a
        // WHERE clause the Excel ODBC driver would apply, is ignored.
        if (m.getName().equals("executeQuery"))
          return query(workbook, (String) a[0]);
        if (m.getName().equals("close"))
          return null;
        throw new SQLFeatureNotSupportedException(m.getName());
      });
    });
  }

  /* reads the sheet named in "Select * from [name$]"; empty cells give null */
  private static ResultSet query(File file, String sql) throws SQLException {
    int start = sql.indexOf('['), end = sql.indexOf("$]");
    if (start == -1 || end < start)
      throw new SQLException("No [sheet$] in the query " + sql);
    String name = sql.substring(start + 1, end);
    List<String[]> rows = new ArrayList<>();
    try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
      Sheet sheet = workbook.getSheet(name);
      if (sheet == null)
        throw new SQLException("Sheet not found: " + name + " in " + file);
      DataFormatter formatter = new DataFormatter();
      FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
      Row header = sheet.getRow(sheet.getFirstRowNum());
      int width = header == null ? 0 : Math.max(header.getLastCellNum(), 0);
      for (Row row : sheet) {
        String[] values = new String[width];
        for (int i = 0; i < width; i++) {
          String text = formatter.formatCellValue(row.getCell(i), evaluator);
          values[i] = text.isEmpty() ? null : text;
        }
        rows.add(values);
      }
    } catch (IOException e) {
      throw new SQLException("Cannot read workbook " + file + ": " + e.getMessage(), e);
    }
    String[] names = rows.isEmpty() ? new String[0] : rows.remove(0);
    int[] current = {0};
    ResultSetMetaData meta = answer(ResultSetMetaData.class, (p, m, a) -> {
      if (m.getName().equals("getColumnCount"))
        return names.length;
      if (m.getName().equals("getColumnName"))
        return names[(Integer) a[0] - 1];
      throw new SQLFeatureNotSupportedException(m.getName());
    });
    return answer(ResultSet.class, (p, m, a) -> {
      switch (m.getName()) {
        case "next":
          return ++current[0] <= rows.size();
        case "getRow":
          return current[0] <= rows.size() ? current[0] : 0;
        case "getString":
          for (int i = 0; i < names.length; i++)
            if (((String) a[0]).equalsIgnoreCase(names[i]))
              return rows.get(current[0] - 1)[i];
          throw new SQLException("Column not found: " + a[0]);
        case "getMetaData":
          return meta;
        case "close":
          return null;
      }
      throw new SQLFeatureNotSupportedException(m.getName());
    });
  }

  private static <T> T answer(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    // Always reports no properties, whatever URL is given.
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
