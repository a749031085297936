package com.velmetia.bugreport.probe;

import com.velmetia.bugreport.ReportData;
import com.velmetia.bugreport.SubmitReportJob;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running program by SubmitReportIT, it sends the report that the report
 * wizard sends when it finishes, and writes the job's result, then "done", to the file that the
 * setting report.probe.out names.
 */
public class ReportProbe implements BundleActivator {

	@Override
	public void start(BundleContext context) {
		new Thread(this::run, "report probe").start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		List<String> lines = new ArrayList<>();
		try {
			ReportData data = new ReportData();
			data.setMessage("Saving the diagram fails: Ä");
			data.setEmail("user@example.org");
			SubmitReportJob job = new SubmitReportJob(data);
			job.schedule();
			job.join();
			IStatus result = job.getResult();
			lines.add("result " + result);
			if (result.getException() != null)
				for (StackTraceElement e : result.getException().getStackTrace())
					lines.add("  at " + e);
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(Paths.get(System.getProperty("report.probe.out")), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
