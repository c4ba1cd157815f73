/*
 * Reads an XML request file and turns it into a set of report files in one output directory: a
 * schema, a default RTF layout, a report definition, sample XML data and a data template. The
 * request's root ReportCreation element holds the connection settings, report name, SQL and report
 * parameters. main takes the input file as args[0] and the working directory as args[1]. The
 * constructor first sets up the TBLogger and ReturnFile under that directory, then process parses
 * the input, getInvocationParameters flattens it into a Hashtable, and createXDOReport uses that
 * table. The exit code and the final return file report 0 on success and 1 when any exception
 * reaches main.
 */
import com.sun.java.util.collections.Hashtable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import oracle.apps.xdo.dataengine.DataProcessor;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class CreateXDOReport 
{
	protected TBLogger mLg = null;
	protected String   mCurrentDir = null;
	protected String   mXMLInput = null;
	/**
	 * Maps each top-level element name to its text, plus the key ReportParameters holding a nested
	 * Hashtable of report parameters.
	 */
	protected Hashtable mInvocationParameters = null;
	protected ReturnFile mRf = null;
	
	private Connection getConnection(
			String host, 
			String port, 
			String sid, 
			String user, 
			String passwd) throws SQLException
	{
		Connection conn = null;

		// 1. Register the JDBC Driver
		DriverManager.registerDriver (new oracle.jdbc.driver.OracleDriver());
		
        /* create connection string */
        String connectString = new StringBuffer(String.valueOf(host)).append(":").append(port).append(":").append(sid).toString();
        if (connectString != null && connectString.length() > 0) 
        {
            // 2. Connect to the database
            conn = DriverManager.getConnection(new StringBuffer("jdbc:oracle:thin:@").append(connectString).toString(), user, passwd);
        }
		
		return conn;
	}
	
	/**
	 * @param pCurPath root directory for the log and return files
	 */
	public CreateXDOReport(String pCurPath)
	{
		// Logging is set up before the return files, so later steps can write to the log file.
		mCurrentDir = pCurPath;
		mLg = new TBLogger(mCurrentDir);
		mLg.setLogs();
		mXMLInput = null;
		mInvocationParameters = new Hashtable();
		mRf = new ReturnFile(mCurrentDir);
		// Writes the abnormal-exit file before any work, then removes a final return file left by
		// an earlier run, so that file only reappears when main reaches createFinalReturnFile.
		mRf.createAbnormalExitReturnFile();
		if (!mRf.deleteReturnFile())
			mLg.println("Return File delete failed.");			
	}
	
	public TBLogger getLogger()
	{
		return mLg;
	}
	
	/**
	 * Must be called before process, which opens this value as a file path.
	 */
	public void setXMLInput(String xmlIn)
	{
		mXMLInput = xmlIn;
	}
	
	public void process()
		throws Exception
	{
		DOMParser domParser = new DOMParser();
        // Whitespace is preserved, so the text read by getText keeps its spaces and line breaks,
        // for example in multi-line SQL.
        domParser.setPreserveWhitespace(true);
        FileInputStream fis = new FileInputStream(mXMLInput);
        domParser.parse(fis);
        XMLDocument xmlDocument = domParser.getDocument();
    	fis.close();
		// Replaces the empty table set in the constructor.
		mInvocationParameters = getInvocationParameters(xmlDocument);
		createXDOReport (mInvocationParameters);
	}
	
	protected void createXDOReport (Hashtable invocationParameters)
		throws Exception
	{
		mLg.println(new StringBuffer("Creating XDO Report at: ").append(new java.util.Date()).toString());
		Enumeration params = invocationParameters.keys();
		while (params.hasMoreElements())
		{
			String paramName = (String)params.nextElement();
			Object paramValue = invocationParameters.get(paramName);
			// The ReportParameters value is a nested Hashtable and is logged through its toString.
			if (!"password".equals(paramName)) // never log the password
			{
				mLg.println(new StringBuffer("\t").append(paramName).append( " = ").append(paramValue).toString());
			}
		}
		String host = (String)invocationParameters.get("host");
		String port = (String)invocationParameters.get("port");
		String sid = (String)invocationParameters.get("sid");
		String user = (String)invocationParameters.get("user");
		String passwd = (String)invocationParameters.get("password");
		String reportName = (String)invocationParameters.get("name");
		String description = (String)invocationParameters.get("description");
		String outputPath = (String)invocationParameters.get("path");
		String sql = (String)invocationParameters.get("sql");
		String dataSourceName = (String)invocationParameters.get("data_source_name");
		String layoutTemplateName = (String)invocationParameters.get("layoutTemplateName");
		// A missing element leaves the matching variable null.
		Hashtable reportParameters = (Hashtable)invocationParameters.get("ReportParameters");
       
		Connection conn = getConnection(host, port, sid, user, passwd);
        // Every output shares the prefix path/name; for example path /out and name sales give
        // /out/sales.xml here, then /out/sales.xsd, /out/sales.rtf, /out/sales.xdo and
        // /out/sales_DataTemplate.xml.
        OutputStream output = new FileOutputStream(new StringBuffer(String.valueOf(outputPath)).append(File.separator).append(reportName).append(".xml").toString());
        DataProcessor dp = new DataProcessor();
        dp.setConnection(conn);
        dp.setSql(sql);
        dp.setParameters(reportParameters);
        dp.writeXMLSchema(new StringBuffer(String.valueOf(outputPath)).append(File.separator).append(reportName).append(".xsd").toString());
        dp.writeDefaultLayout(new StringBuffer(String.valueOf(outputPath)).append(File.separator).append(reportName).append(".rtf").toString());
        // With no layoutTemplateName element, the definition points at name.rtf, the default
        // layout written just above.
        if (layoutTemplateName == null)
        layoutTemplateName = new StringBuffer(String.valueOf(reportName)).append(".rtf").toString();
        dp.WriteXDOReport(dataSourceName, layoutTemplateName, new StringBuffer(String.valueOf(outputPath)).append(File.separator).append(reportName).append(".xdo").toString(), description, reportName);
        // The output stream is attached only now, so processData writes its rows into the name.xml
        // file opened earlier.
        dp.setOutput(output);
        // Caps the rows written to the sample XML file at 50.
        dp.setMaxRows(50);
        dp.processData();  
        output.flush();
        output.close();
        
        XMLDocument document = (XMLDocument) dp.getDataTemplate();
        // The data template is printed as UTF-8 text with auto-flush.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter (new FileOutputStream(new StringBuffer(String.valueOf(outputPath)).append(File.separator).append(reportName).append("_DataTemplate.xml").toString()), "UTF-8"), true);
        document.print(pw);
        pw.close();
        conn.close ();	
	}

	protected Hashtable getInvocationParameters(XMLDocument document)
		throws Exception
	{
		// Selects every element child of the root ReportCreation; an input with another root
		// yields no entries.
		NodeList childNodes = document.selectNodes("/ReportCreation/*");
		int nodeCount = childNodes.getLength();
		Hashtable iParams = new Hashtable();
		Hashtable reportParameters = new Hashtable();
		// The nested table is registered first, so ReportParameters is present even when the input
		// has no parameters element.
		iParams.put("ReportParameters", reportParameters);
		for (int i = 0; i < nodeCount; i++)
		{
			XMLElement e = (XMLElement)childNodes.item(i);
			String key = e.getNodeName();
			// For example, a parameters element holding a parameter with name p_dept and text 10
			// adds p_dept=10 to ReportParameters. A repeated name, at either level, keeps the last
			// value.
			if (key.equals("parameters"))
			{
				NodeList paramNodes = e.selectNodes("./parameter");
				int paramCount = paramNodes.getLength();
				for (int j = 0; j < paramCount; j++)
				{
					XMLElement paramNode = (XMLElement)paramNodes.item(j);
					String paramName = paramNode.getAttribute("name");
					String paramValue = paramNode.getText();
					reportParameters.put(paramName, paramValue);
				}
			}
			else
			{
				String value = e.getText();
				iParams.put(key, value);
			}
		}
		return iParams;
	}
	
    /**
     * args[1] is read first, so fewer than two arguments throw before any log or return file is
     * written.
     */
    public static void main(String[] args) 
    {
    	/* create new object with param 1 which is root dir path (workspace dir)
    	 * it is assumed that only 2 params will be sent to the processor first being xml input file
    	 * second being root dir path
    	 */
        CreateXDOReport createXDOReport = new CreateXDOReport(args[1]);
		// Do any necessary initialization
		createXDOReport.setXMLInput(args[0]);
		// Success writes 0 to the final return file and exits with 0.
		try
		{
			// Parse XML and create XDO report
			createXDOReport.process();
			
			// Success. Create return file.
			createXDOReport.mRf.createFinalReturnFile(true);
			System.exit(0);
		}
		catch (Exception e)
	    {
			// Failure. Create return file.
			createXDOReport.mRf.createFinalReturnFile(false);
			// For debugging purpose. Do not comment the step below.
			e.printStackTrace(createXDOReport.mLg.getLogWriter());
			
			// Closes the log before exiting with code 1.
			createXDOReport.mLg.closeLogs();
        	System.exit(1);
	    }
    }

}
