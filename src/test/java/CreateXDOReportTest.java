/*
 * Tests CreateXDOReport end to end against an H2 TCP server in Oracle mode that holds a small
 * STAFF table. Each test writes an XML input naming the host, port, SID, credentials, output path
 * and SQL into its own temporary folder. It then checks the exit code, the return file under tmp,
 * the generated report files and the log. Two tests run the program in a child JVM as a user
 * would; one drives it in-process to check element handling and the row cap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateXDOReportTest
{
    @ClassRule
    public static TemporaryFolder mTmp = new TemporaryFolder();
    private static Server mServer = null;

    @BeforeClass
    public static void startDatabase() throws Exception
    {
        // Port 0 lets H2 pick a free port, which is read back with getPort. The -ifNotExists flag
        // lets the first connection create the XE database under the base directory.
        mServer = Server.createTcpServer(new String[] {"-tcpPort", "0", "-baseDir", mTmp.newFolder().getPath(), "-ifNotExists"}).start();
        // The database name XE matches the sid element that input writes, so the program reaches
        // this same database and its STAFF rows.
        Connection conn = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + mServer.getPort() + "/./XE;MODE=Oracle", "scott", "tiger");
        // Two of the three rows are in SALES, which is the count createsReport expects.
        conn.createStatement().execute("CREATE TABLE STAFF (ID NUMBER, NAME VARCHAR2(20), DEPT VARCHAR2(10)); "
            + "INSERT INTO STAFF VALUES (1, 'Ada', 'SALES'), (2, 'Ben', 'IT'), (3, 'Cleo', 'SALES')");
        conn.close();
    }

    @AfterClass
    public static void stopDatabase()
    {
        mServer.stop();
    }

    private static File input(File pRoot, int pPort, String pElements) throws Exception
    {
        File file = new File(pRoot, "input.xml");
        // pElements is spliced in just before the closing tag, so a test can add name, sql and
        // parameters elements, or repeat one.
        Files.writeString(file.toPath(), "<ReportCreation><host>localhost</host><port>" + pPort + "</port><sid>XE</sid><user>scott</user>"
            + "<password>tiger</password><description>All staff</description><path>" + pRoot + "</path>"
            + "<data_source_name>demo</data_source_name>" + pElements + "</ReportCreation>");
        return file;
    }

    private static String read(File pRoot, String pName) throws Exception
    {
        return Files.readString(new File(pRoot, pName).toPath());
    }

    /** Runs the program in a child JVM as users do and gives its exit code. */
    private static int run(File pRoot, int pPort, String pElements) throws Exception
    {
        // Reusing java.home and the test classpath makes the child JVM load the same classes.
        // inheritIO shows the child's output in the test output, and waitFor returns its exit
        // status.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "CreateXDOReport", input(pRoot, pPort, pElements).getPath(), pRoot.getPath()).inheritIO().start().waitFor();
    }

    @Test
    public void createsReport() throws Exception
    {
        File root = mTmp.newFolder();
        assertEquals(0, run(root, mServer.getPort(), "<name>staff</name><sql>SELECT ID, NAME FROM STAFF WHERE DEPT = :DEPT ORDER BY ID</sql>"
            + "<parameters><parameter name=\"DEPT\">SALES</parameter></parameters>"));
        assertEquals("0", read(root, "tmp/CreateXDOReport_ret.txt").trim());
        String xml = read(root, "staff.xml");
        assertTrue(xml.contains("<NAME>Ada</NAME>") && xml.contains("<NAME>Cleo</NAME>"));
        // Splitting on "<ROW>" gives one more piece than there are matches, so two rows give three
        // pieces.
        assertEquals(2, xml.split("<ROW>").length - 1);
        assertTrue(read(root, "staff.xsd").contains("\"NAME\""));
        assertTrue(read(root, "staff.rtf").contains("<?NAME?>"));
        String xdo = read(root, "staff.xdo");
        assertTrue(xdo.contains("demo") && xdo.contains("All staff") && xdo.contains("staff.rtf"));
        assertTrue(read(root, "staff_DataTemplate.xml").contains("WHERE DEPT = :DEPT"));
        String log = read(root, "log/CreateXDOReport.log");
        assertTrue(log.contains("user = scott") && log.contains("DEPT=SALES"));
        // The user name is logged but the password must not be.
        assertFalse(log.contains("tiger"));
    }

    @Test
    public void reportsFailure() throws Exception
    {
        // Binding port 0 and closing the socket yields a port that was just free, so connecting to
        // it should fail. The test then expects exit code 1 and a stack trace through
        // getConnection.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        File root = mTmp.newFolder();
        assertEquals(1, run(root, port, "<name>none</name><sql>SELECT 1 FROM DUAL</sql>"));
        assertEquals("1", read(root, "tmp/CreateXDOReport_ret.txt").trim());
        assertTrue(read(root, "log/CreateXDOReport.log").contains("at CreateXDOReport.getConnection"));
    }

    @Test
    public void keepsLastElementGivenTemplateAndFiftyRows() throws Exception
    {
        File root = mTmp.newFolder();
        CreateXDOReport report = new CreateXDOReport(root.getPath());
        // There are two name elements, and the test expects that no first.xml is written.
        // SYSTEM_RANGE(1, 60) yields 60 rows, yet only 50 are expected in range.xml.
        report.setXMLInput(input(root, mServer.getPort(), "<name>first</name><name>range</name>"
            + "<layoutTemplateName>custom.rtf</layoutTemplateName><sql>SELECT X FROM SYSTEM_RANGE(1, 60)</sql>").getPath());
        report.process();
        report.getLogger().closeLogs();
        assertFalse(new File(root, "first.xml").exists());
        assertTrue(read(root, "range.xdo").contains("custom.rtf"));
        assertEquals(50, read(root, "range.xml").split("<ROW>").length - 1);
    }
}
