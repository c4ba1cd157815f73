/*
 * Stand-in for the Oracle thin driver and the Oracle database behind it, which can't run here:
 * takes jdbc:oracle:thin:@host:port:sid and hands the connection on to the H2 TCP server in
 * Oracle mode at the same host, port and database name.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class OracleDriver extends org.h2.Driver
{
    private static final String mPrefix = "jdbc:oracle:thin:@";

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(mPrefix) && url.split(":").length == 6;
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        String[] parts = url.substring(mPrefix.length()).split(":");
        return super.connect(new StringBuffer("jdbc:h2:tcp://").append(parts[0]).append(":").append(parts[1]).append("/./").append(parts[2]).append(";MODE=Oracle").toString(), info);
    }
}
