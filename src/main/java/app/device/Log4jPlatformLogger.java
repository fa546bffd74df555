/*
 * Routes the app's log calls to log4j, writing to a rolling file under the app's data directory
 * once start has configured it. start checks the configured flag before and after locking
 * logConfigurator, so configuration runs at most once even when threads race. While AppEnv has no
 * instance, or when configuration throws, start returns false and can be retried later. Each
 * logging method looks up the log4j logger for its tag on every call.
 */
package app.device;

import android.util.Log;

import java.io.File;

import org.apache.log4j.Level;

import de.mindpipe.android.logging.log4j.LogConfigurator;
import app.core.AppEnv;
import app.core.Logger.LogBackend;

public class Log4jPlatformLogger implements LogBackend {
	public boolean configured= false;
	public LogConfigurator logConfigurator= new LogConfigurator();

	public Log4jPlatformLogger() {
	}
	
	@Override
	public boolean start() {
		if (configured) {
			return true;
		}
		
		synchronized (logConfigurator) {
			if (configured) {
				return true;
			}

			if (AppEnv.getInstance() == null) {
				return false;
			}

			try {
				// The log file is <dataDir>/logs/log4j.txt.
				logConfigurator.setFileName(AppEnv.getInstance().getDataDir() + File.separator + "logs" + File.separator + "log4j.txt");
				logConfigurator.setFilePattern("%d{MMM dd, HH:mm:ss,SSS} %-1p [%c{1}]-%m%n");
				// Files roll at 100 KB (102400 bytes) with one backup, so about 200 KB at most;
				// root level INFO drops debug messages, and org.apache loggers show errors only.
				logConfigurator.setMaxFileSize(100 * 1024);
				logConfigurator.setImmediateFlush(true);
				logConfigurator.setMaxBackupSize(1);
				logConfigurator.setRootLevel(Level.INFO);
				logConfigurator.setLevel("org.apache", Level.ERROR);
				logConfigurator.configure();
				configured= true;
			} catch (Exception e) {
				// configured stays false after a failure, so the next start call tries the whole
				// configuration again.
				Log.e("AndroidPlatformLogger", "Error configuring log file. "+e);
			}
		}

		return configured;
	}

	@Override
	public void info(String logTag, String msg) {
		org.apache.log4j.Logger.getLogger(logTag).info(msg);
	}
	
	@Override
	public void debug(String logTag, String msg) {
		org.apache.log4j.Logger.getLogger(logTag).debug(msg);
	}

	@Override
	public void warn(String logTag, String msg) {
		org.apache.log4j.Logger.getLogger(logTag).warn(msg);
	}

	@Override
	public void error(String logTag, String msg) {
		org.apache.log4j.Logger.getLogger(logTag).error(msg);
	}
	
	@Override
	public void exception(String logTag, String msg, Throwable throwable) {
		org.apache.log4j.Logger.getLogger(logTag).error(msg, throwable);
	}

	@Override
	public boolean isEnabled() {
		return configured;
	}

	@Override
	public String getFileName() {
		return logConfigurator.getFileName();
	}
}
