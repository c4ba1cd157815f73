/*
 * Stand-in for the XDO data engine, which no registry serves: runs the report's SQL on the given
 * connection and writes the data, its schema, a default RTF layout, the report definition and the
 * data template itself.
 */
package oracle.apps.xdo.dataengine;

import com.sun.java.util.collections.Hashtable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

public class DataProcessor
{
    private Connection mConnection = null;
    private String mSql = null;
    private Hashtable mParameters = new Hashtable();
    private OutputStream mOutput = null;
    private int mMaxRows = 0;
    private String mReportName = null;
    private String mDescription = null;

    public void setConnection(Connection pConnection)
    {
        mConnection = pConnection;
    }

    public void setSql(String pSql)
    {
        mSql = pSql;
    }

    public void setParameters(Hashtable pParameters)
    {
        mParameters = pParameters;
    }

    public void setOutput(OutputStream pOutput)
    {
        mOutput = pOutput;
    }

    public void setMaxRows(int pMaxRows)
    {
        mMaxRows = pMaxRows;
    }

    /**
     * Writes <ROWSET> with a <ROW> per row, at most maxRows when set; a null column is left out.
     */
    public void processData() throws SQLException, IOException
    {
        PreparedStatement ps = prepare();
        ps.setMaxRows(mMaxRows);
        ResultSet rs = ps.executeQuery();
        ResultSetMetaData md = rs.getMetaData();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROWSET>\n");
        while (rs.next())
        {
            xml.append("<ROW>\n");
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                Object value = rs.getObject(i);
                if (value instanceof java.util.Date)
                    value = dateFormat.format(value);
                else if (value instanceof BigDecimal)
                    value = ((BigDecimal)value).toPlainString();
                if (value != null)
                    xml.append("<").append(md.getColumnLabel(i)).append(">").append(escape(value)).append("</").append(md.getColumnLabel(i)).append(">\n");
            }
            xml.append("</ROW>\n");
        }
        xml.append("</ROWSET>\n");
        ps.close();
        Writer out = new OutputStreamWriter(mOutput, "UTF-8");
        out.write(xml.toString());
        out.flush();
    }

    public void writeXMLSchema(String pFile) throws SQLException, IOException
    {
        ResultSetMetaData md = prepare().getMetaData();
        StringBuffer xsd = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n")
            .append("<xs:element name=\"ROWSET\"><xs:complexType><xs:sequence>\n")
            .append("<xs:element name=\"ROW\" minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence>\n");
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            String type = "xs:string";
            switch (md.getColumnType(i))
            {
                case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
                    type = "xs:decimal";
                    break;
                case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                    type = "xs:double";
                    break;
                case Types.DATE: case Types.TIMESTAMP:
                    type = "xs:dateTime";
                    break;
            }
            xsd.append("<xs:element name=\"").append(md.getColumnLabel(i)).append("\" type=\"").append(type).append("\" minOccurs=\"0\"/>\n");
        }
        write(pFile, xsd.append("</xs:sequence></xs:complexType></xs:element>\n</xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n").toString());
    }

    /**
     * Under the file's name as title, a table with the column names as header and one row of
     * fields repeated for each ROW.
     */
    public void writeDefaultLayout(String pFile) throws SQLException, IOException
    {
        ResultSetMetaData md = prepare().getMetaData();
        StringBuffer cells = new StringBuffer("\\trowd");
        StringBuffer header = new StringBuffer();
        StringBuffer fields = new StringBuffer();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            cells.append("\\cellx").append(i * 2000);
            header.append("\\pard\\intbl\\b ").append(md.getColumnLabel(i)).append("\\b0\\cell ");
            fields.append("\\pard\\intbl ").append(i == 1 ? "<?for-each:ROW?>" : "").append("<?").append(md.getColumnLabel(i)).append("?>").append(i == md.getColumnCount() ? "<?end for-each?>" : "").append("\\cell ");
        }
        write(pFile, new StringBuffer("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\n{\\pard\\b\\fs32 ")
            .append(new File(pFile).getName().replaceFirst("\\.rtf$", "").replaceAll("([\\\\{}])", "\\\\$1")).append("\\par}\n")
            .append(cells).append("\n").append(header).append("\\row\n")
            .append(cells).append("\n").append(fields).append("\\row\n\\pard\\par\n}\n").toString());
    }

    public void WriteXDOReport(String pDataSourceName, String pLayoutTemplateName, String pFile, String pDescription, String pReportName) throws IOException
    {
        mReportName = pReportName;
        mDescription = pDescription;
        StringBuffer xdo = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report name=\"").append(escape(pReportName))
            .append("\" description=\"").append(escape(pDescription)).append("\">\n<dataSource name=\"").append(escape(pDataSourceName))
            .append("\"/>\n<sql>").append(escape(mSql)).append("</sql>\n<parameters>\n");
        for (Enumeration names = mParameters.keys(); names.hasMoreElements(); )
        {
            Object name = names.nextElement();
            xdo.append("<parameter name=\"").append(escape(name)).append("\" value=\"").append(escape(mParameters.get(name))).append("\"/>\n");
        }
        write(pFile, xdo.append("</parameters>\n<layout template=\"").append(escape(pLayoutTemplateName)).append("\"/>\n</report>\n").toString());
    }

    public XMLDocument getDataTemplate() throws Exception
    {
        StringBuffer template = new StringBuffer("<dataTemplate name=\"").append(escape(mReportName)).append("\" description=\"").append(escape(mDescription)).append("\">\n<parameters>\n");
        for (Enumeration names = mParameters.keys(); names.hasMoreElements(); )
            template.append("<parameter name=\"").append(escape(names.nextElement())).append("\"/>\n");
        template.append("</parameters>\n<dataQuery>\n<sqlStatement name=\"Q1\"/>\n</dataQuery>\n<dataStructure>\n<group name=\"G_ROW\" source=\"Q1\">\n");
        ResultSetMetaData md = prepare().getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
            template.append("<element name=\"").append(md.getColumnLabel(i)).append("\" value=\"").append(md.getColumnLabel(i)).append("\"/>\n");
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(template.append("</group>\n</dataStructure>\n</dataTemplate>\n").toString()));
        XMLDocument document = parser.getDocument();
        document.getElementsByTagName("sqlStatement").item(0).appendChild(document.createCDATASection(mSql));
        return document;
    }

    /**
     * Binds each :NAME outside quoted literals by name from the report parameters; a name with no
     * parameter binds null.
     */
    private PreparedStatement prepare() throws SQLException
    {
        StringBuffer sql = new StringBuffer();
        Vector names = new Vector();
        boolean quoted = false;
        for (int i = 0; i < mSql.length(); i++)
        {
            char c = mSql.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            if (!quoted && c == ':' && i + 1 < mSql.length() && Character.isJavaIdentifierStart(mSql.charAt(i + 1)))
            {
                int end = i + 1;
                while (end < mSql.length() && Character.isJavaIdentifierPart(mSql.charAt(end)))
                    end++;
                names.add(mSql.substring(i + 1, end));
                sql.append("?");
                i = end - 1;
            }
            else
                sql.append(c);
        }
        PreparedStatement ps = mConnection.prepareStatement(sql.toString());
        for (int i = 0; i < names.size(); i++)
            ps.setObject(i + 1, mParameters.get(names.get(i)));
        return ps;
    }

    private static String escape(Object pValue)
    {
        return String.valueOf(pValue).replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    private static void write(String pFile, String pText) throws IOException
    {
        Writer out = new OutputStreamWriter(new FileOutputStream(pFile), "UTF-8");
        out.write(pText);
        out.close();
    }
}
