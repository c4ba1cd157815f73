/*
 * Logs to dir/log/CreateXDOReport.log through one PrintWriter that callers can also get directly.
 * The constructor deletes any old log. Output goes to standard output until setLogs creates the
 * log directory and opens the file as UTF-8 with auto-flush. If opening fails, output stays on
 * standard output. showLogFile closes the log, opens it with the Windows command shell and ends
 * the JVM.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class TBLogger 
{

    private String mCurrentDirPath = "";
    public File mLogFile = null;
    /**
     * Default writer without auto-flush, used before setLogs runs or when it fails.
     */
    private PrintWriter mSystemLog = new PrintWriter(System.out);

    public TBLogger(String path) 
    {
        mCurrentDirPath = path;
        deleteLogs();
    }
    
    public String getLogFileName()
    {
        return new StringBuffer(getLogDirName()).append("/CreateXDOReport.log").toString();
    }
    
    private String getLogDirName()
    {
        return new StringBuffer(String.valueOf(mCurrentDirPath)).append("/log").toString() ;
    }

    /**
     * Only the log directory itself is created, so the root must already exist.
     */
    private boolean createDirs() {
        boolean ret = true;
        File logDir = new File(getLogDirName());
        if (!logDir.exists()){
            if (!logDir.mkdir()){
                ret = false;
                System.out.println("Log Dir creations failed");
            }
        }
        return ret;
    }

    public void setLogs()
    {
        createDirs();
        File logFile = new File(getLogFileName());
        try
        {
            // Auto-flush pushes each println to the file at once, so a log is kept even if the
            // process exits early.
            mSystemLog = new PrintWriter(new OutputStreamWriter (new FileOutputStream(logFile), "UTF-8"), true);
        }
        catch (IOException e)
        {
            e.printStackTrace(System.err);
        }	
    }

    public void println(String str)
    {
        mSystemLog.println(str);
    }

    public void println(Object obj)
    {
        mSystemLog.println(obj);
    }

    public void closeLogs()
    {
        mSystemLog.close();
    }
    
    private void deleteLogs()
    {
        File logFile = new File(getLogFileName());
        if (logFile.exists()){
            logFile.delete();
        }
    }
    
    public PrintWriter getLogWriter()
    {
    	return mSystemLog;
    }
    
    public void showLogFile()
    {
    	closeLogs();
		// FOR with %~sa turns the path into its short form before START opens it with its
		// associated program.
		runCmd(new StringBuffer("cmd.exe /C FOR %a In (\"").append(getLogFileName()).append("\") DO START %~sa").toString());
		System.exit(0);	
   }
    
    /**
     * Reads the process's standard output to the end and discards it. Any exception is ignored.
     */
    public void runCmd(String cmd) 
    {
    	try {
    		Process process = Runtime.getRuntime().exec(cmd);
    		InputStream is = process.getInputStream();
    		BufferedReader br = new BufferedReader(new InputStreamReader(is));
    		String line;
    		// drain the process output
    		while ((line = br.readLine()) != null)
    		{
    		}
    	}catch(Exception e){
    	}
    }
}
