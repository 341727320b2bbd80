/*
 * Runs ExceltoLDIF end to end on workbooks built during each test, and checks the LDIF and the
 * error log it writes. Every test goes through run, which writes Sheet1 with Apache POI into a
 * temporary folder, copies the project's properties with the output, log and connection paths
 * pointed there, and constructs ExceltoLDIF on that copy. The assertions match exact substrings,
 * so line breaks, attribute order and DN forms in the expected text are all checked.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExceltoLDIFTest {

    /**
     * Column names for the first row; each test's data rows line up with these positions.
     */
    private static final String[] HEADER = {"action", "cn", "sn", "telephoneNumber", "manager", "securityEquals"};
    /**
     * Lines expected right after the dn of an add record; the modify test shows these objectclass
     * lines are absent for modify.
     */
    private static final String ADD = "changetype: add\nobjectclass: inetOrgPerson\nobjectclass: organizationalPerson\nobjectclass: person\nobjectclass: top\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String log = null; /* error log of the last run */

    /* writes Sheet1 (no workbook at all when no rows are given) and a configuration, runs the program as main does, and returns the LDIF */
    private String run(String[]... rows) throws Exception {

        // The same file name is reused on each call, so deleting it first lets a call with no rows
        // leave no workbook at all rather than the previous one.
        File xls = new File(tmp.getRoot(), "users.xls");
        xls.delete();
        if (rows.length > 0) {
            try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
                Sheet sheet = wb.createSheet("Sheet1");
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    // A null entry creates no cell, so that column reads as empty for the program.
                    for (int c = 0; c < rows[r].length; c++)
                        if (rows[r][c] != null)
                            row.createCell(c).setCellValue(rows[r][c]);
                }
                wb.write(out);
            }
        }
        File ldif = new File(tmp.getRoot(), "users.ldif");
        File errors = new File(tmp.getRoot(), "errors.log");
        Properties p = new Properties(); /* the project's configuration, with paths in the temporary folder */
        // Relative path: the tests must run from the directory that holds the project's
        // configuration.
        try (FileInputStream in = new FileInputStream("ExceltoLDIF.properties")) {
            p.load(in);
        }
        p.setProperty("outputfile", ldif.getPath());
        p.setProperty("errorlog", errors.getPath());
        p.setProperty("sysDSN", "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ=" + xls.getPath());
        File config = new File(tmp.getRoot(), "ExceltoLDIF.properties");
        try (FileOutputStream out = new FileOutputStream(config)) {
            p.store(out, null);
        }

        // Conversion finishes inside the constructor, because the output files are read right
        // after it returns.
        new ExceltoLDIF(config.getPath());

        // Read with no existence check, so every run, even one with no workbook, must leave an
        // error log.
        log = new String(Files.readAllBytes(errors.toPath()));
        return ldif.exists() ? new String(Files.readAllBytes(ldif.toPath())) : "";
    }

    @Test
    public void addRecordHasObjectclassesAndEachKindOfAttribute() throws Exception {
        // Expects "111,222" to split into two telephoneNumber lines and manager "asmith" to become
        // a DN under ou=users, with the first data row numbered Record 1.
        String ldif = run(HEADER, new String[] {"add", "jdoe", "Doe", "111,222", "asmith", null});

        assertTrue(ldif, ldif.contains("\n# Record 1\ndn: cn=jdoe,ou=users,o=org\n" + ADD + "sn: Doe\n"
                + "telephoneNumber: 111\ntelephoneNumber: 222\nmanager: cn=asmith,ou=users,o=org\n\n"));
    }

    @Test
    public void modifyRecordHasNoObjectclass() throws Exception {
        String ldif = run(HEADER, new String[] {"modify", "bkim", "Kim", null, null, null});

        assertTrue(ldif, ldif.contains("\ndn: cn=bkim,ou=users,o=org\nchangetype: modify\nsn: Kim\n\n"));
    }

    @Test
    public void deleteRecordIsDnAndChangetypeAlone() throws Exception {
        String ldif = run(HEADER, new String[] {"delete", "old", "Old", "111", "asmith", "g1"});

        // The three newlines show the delete entry closes with blank lines before the next "#"
        // line; the assertFalse shows its securityEquals value yields no group DN.
        assertTrue(ldif, ldif.contains("\ndn: cn=old,ou=users,o=org\nchangetype: delete\n\n\n#"));
        assertFalse(ldif, ldif.contains("cn=g1"));
    }

    /* the last row is a delete, and the group records are still written; "g1,," ends too */
    @Test(timeout = 20000)
    public void groupRecordsAddEveryUserWhoNamedTheGroup() throws Exception {
        String ldif = run(HEADER,
                new String[] {"add", "jdoe", null, null, null, "g1,g2"},
                new String[] {"add", "asmith", null, null, null, "g1,,"},
                new String[] {"modify", "bkim", null, null, null, "g2"},
                new String[] {"delete", "old", null, null, null, "g2"});

        // Each add record gets a securityEquals and a groupMembership line per group, and the
        // empty names in "g1,," produce none.
        assertTrue(ldif, ldif.contains("\ndn: cn=jdoe,ou=users,o=org\n" + ADD
                + "securityEquals: cn=g1,ou=groups,o=org\nsecurityEquals: cn=g2,ou=groups,o=org\n"
                + "groupMembership: cn=g1,ou=groups,o=org\ngroupMembership: cn=g2,ou=groups,o=org\n\n"));
        assertTrue(ldif, ldif.contains("\ndn: cn=asmith,ou=users,o=org\n" + ADD
                + "securityEquals: cn=g1,ou=groups,o=org\ngroupMembership: cn=g1,ou=groups,o=org\n\n"));
        // Group members appear in row order; g2 takes the modify row bkim but not the delete row
        // old.
        assertTrue(ldif, ldif.contains("\ndn: cn=g1,ou=groups,o=org\nchangetype: modify\nadd: uniqueMember\n"
                + "uniqueMember: cn=jdoe,ou=users,o=org\nuniqueMember: cn=asmith,ou=users,o=org\n\n"));
        assertTrue(ldif, ldif.contains("\ndn: cn=g2,ou=groups,o=org\nchangetype: modify\nadd: uniqueMember\n"
                + "uniqueMember: cn=jdoe,ou=users,o=org\nuniqueMember: cn=bkim,ou=users,o=org\n\n"));
    }

    @Test
    public void errorLogNamesUnspecifiedColumnAndMissingWorkbook() throws Exception {
        // "fax" is meant to be a column the configuration has no spec for, so the log reports it
        // under the record number.
        run(new String[] {"action", "cn", "fax"}, new String[] {"add", "jdoe", "123"});

        assertTrue(log, log.contains("Successfully connected to Excel sheet"));
        assertTrue(log, log.contains("Record : 1\nThe attribute spec not found in the configuration file for attribute : fax"));

        run();

        // The stub driver's "Workbook not found" message appears in the log after the program's
        // own prefix.
        assertTrue(log, log.contains("Exception in initialize Workbook not found: " + new File(tmp.getRoot(), "users.xls").getPath()));
    }
}
