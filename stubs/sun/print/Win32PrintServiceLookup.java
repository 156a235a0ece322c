// Stand-in for the Windows JRE's sun.print.Win32PrintServiceLookup, which the Linux JDK lacks.
// Patched into java.desktop at build and run time; hands on to the JDK's default print service.
package sun.print;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class Win32PrintServiceLookup {

	public PrintService getDefaultPrintService() {
		return PrintServiceLookup.lookupDefaultPrintService();
	}
}
