/*
 * Writes one-line status files under dir/tmp: CreateXDOReport_ret_e.txt for abnormal exit and
 * CreateXDOReport_ret.txt as the final result. Each holds 0 when the call passes true and 1 when
 * it passes false. The tmp directory is created before each write, and deleteReturnFile removes
 * only the final file.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class ReturnFile 
{
	// Create two return files
	// When process starts create ret_e.txt
	// At end of process create ret.txt holding 0 on success, 1 on failure
	private static final String mReturnFileName = "CreateXDOReport_ret.txt"; // final return code
	private static final String mReturnFileNameE = "CreateXDOReport_ret_e.txt"; // return code for abnormal exit
	
    /**
     * Paths are built by concatenation; for example root /w gives /w/tmp/CreateXDOReport_ret.txt.
     */
    private String mCurrentDirPath = "";
    public File mReturnFile = null;
    
    public ReturnFile (String path)
    {
    	mCurrentDirPath = path;
    }
    
    /**
     * Returns true when the file is absent or was removed, and false only when a delete fails.
     */
    public boolean deleteReturnFile()
    {
        File retFile = new File(getReturnFilePath(mReturnFileName));
        if (retFile.exists()){
            if (!retFile.delete())
            	return false;
        }
        return true;
    }
    
    private String getReturnFilePath(String pFile)
    {
        return new StringBuffer(getTmpDirName()).append(pFile).toString();
    }
	
    private String getTmpDirName()
    {
        return new StringBuffer(String.valueOf(mCurrentDirPath)).append("/tmp/").toString() ;
    }
    
    /**
     * mkdir creates only the last level, so the root directory must already exist.
     */
    private boolean createDirs() {
        boolean ret = true;
        File tmpDir = new File(getTmpDirName());
        if (!tmpDir.exists()){
            if (!tmpDir.mkdir()) {
                ret = false;
            }
        }
        return ret;
    }
    
    public void createAbnormalExitReturnFile()
    {
    	createFile(mReturnFileNameE, true);
    }
    
    
    public void createFinalReturnFile(boolean pRet)
    {
    	createFile(mReturnFileName, pRet);
    }
    
    /**
     * The result of createDirs is not checked; a write failure is printed to standard error and
     * not passed to the caller.
     */
    private void createFile(String pFile, boolean pRet)
    {
        createDirs();
        File retFile = new File(getReturnFilePath(pFile));
        try
        {
        	PrintWriter retPw = new PrintWriter(new OutputStreamWriter (new FileOutputStream(retFile), "UTF-8"), true);
        	if (pRet)
        		retPw.println("0");
        	else
        		retPw.println("1");        		
        	retPw.close();
        }
        catch (IOException e)
        {
        	e.printStackTrace(System.err);
        }
    }
}
