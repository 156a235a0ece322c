/*
 * Loads the printer configuration and starts one listening thread per configured printer; each
 * thread receives raw jobs on a TCP port and passes them to a printer. main looks for config.xml
 * on the classpath, then in the working directory, parses it through ConfigHandler into the static
 * printersConfig, and calls startListener. Each ListenerStarter accepts connections one at a time
 * and saves the received bytes to a uniquely named .esc file. It builds a command line from the
 * configured path and markers in the file's first line, then runs that command or writes the bytes
 * to the printer name opened as a file. log appends timestamped lines and is shared by all
 * threads.
 */
package com.melratro.printer;

import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import javax.print.PrintService;

import sun.print.Win32PrintServiceLookup;

public class Redirector {

	private static InputStream XmlFile;
	public Vector printers;
	public static ConfigData printersConfig;
	String excludeFile;
	String command;
	String printer;
	String name;
	String port;
	GDIPrinter gdiPrinter;

	public static void main(String[] args) throws IOException {
		final Redirector redirector = new Redirector();
		
		// Verifica se o arquivo existe no JAR e seta para a variável XmlFile o caminho correto do arquivo xml.
		XmlFile = ClassLoader.getSystemResourceAsStream("config.xml");
		// Falls back to config.xml in the current working directory; if that is also missing, only
		// the log line is written before parsing is attempted.
		if (XmlFile == null){
			try {
				XmlFile = new FileInputStream("config.xml");
			} catch (FileNotFoundException e) {
				log ("loggdi.lg", "Arquivo de configura\u00e7\u00e3o n\u00e3o est\u00e1 presente no JAR");
			}			
			printersConfig = ConfigHandler.setConfig (XmlFile);
		} else {
			printersConfig = ConfigHandler.setConfig (XmlFile);
		}
		// A null result means parsing failed, so no listener is started.
		if (printersConfig != null) {
			try {
				redirector.startListener();
			} catch (IOException ioe){
				log ("loggdi.lg", "Erro ao iniciar o Listener");
			}
		} else {
			log ("loggdi.lg", "Parser XML retornou valor inv\u00e1lido");
		}
	}

	/**
	 * Starts one thread per printer entry and returns at once. Each thread is given the printer
	 * object of its own iteration, so reassigning the gdiPrinter field in later iterations does
	 * not change earlier threads.
	 */
	public boolean startListener() throws IOException {
		printers = printersConfig.getGdiPrinter();
		command  = printersConfig .getMelratroGDIPath();
		excludeFile = printersConfig.getExcludeFile();
		
		for (int i= 0; i < printers.size(); i++){
			gdiPrinter = (GDIPrinter)printers.get(i);
			ListenerStarter listener = new ListenerStarter(this, gdiPrinter);
			listener.start();
		}
		
		return true;
	}
	
	public static void log(String file, String msg) {
        // 1-- Cria o Calendar com fuso fixo de -3 horas
		String[] ids = TimeZone.getAvailableIDs(-3*60*60*1000);
		SimpleTimeZone timeZone = new SimpleTimeZone(-3*60*60*1000, ids[0]);
		Calendar calendar =  new GregorianCalendar(timeZone);
		Date trailTime = new Date();
		calendar.setTime(trailTime);	
		// Calendar months start at zero, hence the +1; only the minutes are zero-padded, so day 5,
		// month index 2, 9:07 gives "5/3/<year> - 9:07 - ".
		String DataHora = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
		int hora = calendar.get(Calendar.HOUR_OF_DAY);
		if (calendar.get(Calendar.MINUTE) > 9) {
			DataHora = DataHora + " - " + hora + ":" + calendar.get(Calendar.MINUTE) + " - ";			
		} else {
			DataHora = DataHora + " - " + hora + ":0" + calendar.get(Calendar.MINUTE) + " - ";			
		}
        try {
            // 2 -- Concatena com o arquivo
            PrintStream logFile = new PrintStream(new FileOutputStream(file,true));
            try {
                // 3-- Escreve a String
                logFile.println(DataHora+msg);
            } finally {
                // 4-- Fecha o Arquivo
                logFile.close();
            }
        } catch (java.io.IOException ex) {
            // 5-- Mostra mensagem de erro no stderr.
            System.err.println("Problemas ao criar arquivo de log + " + file);
        }
	}
	
    /**
     * One thread per printer; gdiPrinter supplies the port to bind and the name used in log
     * messages and output.
     */
    public static class ListenerStarter extends Thread {
		GDIPrinter gdiPrinter;
		// Redirector que iniciou o listener; cada arquivo recebido monta o seu proprio comando
		final Redirector redirector;
		public ListenerStarter (Redirector redirector, GDIPrinter gdiPrinter) {
			this.redirector = redirector;
			this.gdiPrinter = gdiPrinter;
		}
		public void run() {
			try {
				// The port attribute text must parse as an int.
				starter (Integer.parseInt(gdiPrinter.getPort()), gdiPrinter.getName());
			} catch (IOException e) {
				Redirector.log ("loggdi.lg", "Problemas ao iniciar Listener");
			}			
		}
		/**
		 * Binds the port and serves connections one after another without end. It returns false
		 * only when the port is already bound. Other IOExceptions from creating the server socket
		 * or from accept propagate to run, which logs them.
		 */
		public boolean starter (int port, String printer) throws IOException {
			try {
				ServerSocket server = new ServerSocket(port);
				while (true) {
					// Each port logs to its own file, named "loggdi <port>.lg".
					Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", "Escutando Porta: " + port);
					Socket socket = server.accept();
					Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", "Novo arquivo encontrado em: " + port + " para impressora " + printer);			
					try {
						boolean exclude=false;
						// The command is rebuilt from the configured path for every job, so
						// options added for one file never carry over to the next.
						String command  = printersConfig.getMelratroGDIPath();
						InputStream in = socket.getInputStream();
						String file = System.currentTimeMillis() + ".esc";
						File fileObject = new File( file );
						// Outra porta ja recebeu um arquivo neste milissegundo: usa o proximo
						while (!fileObject.createNewFile()) {
							file = System.currentTimeMillis() + ".esc";
							fileObject = new File( file );
						}
						// The file is deleted after printing only if the setting is the text yes,
						// ignoring case and surrounding spaces.
						if (printersConfig.getExcludeFile().trim().equalsIgnoreCase("yes")){
							exclude = true;	
						} else {
							exclude = false;	
						}
						
						
						OutputStream out = new BufferedOutputStream(new FileOutputStream(fileObject));
						// copy data *********************************************
						byte[] buffer = new byte[1024];
						int len;
						// Copies until the client closes its side, when read returns -1.
						while ( ( len = in.read( buffer ) ) > 0 ) {
							out.write( buffer, 0, len );
						}
						out.close();
						
						
						
						// Ver qual a fonte do documento
						FileReader reader = new FileReader(file);
						BufferedReader bfreader = new BufferedReader(reader);				   
						// Only the first line, read with the platform default charset, is checked
						// for markers; an empty file gives an empty string.
						String line = bfreader.readLine();
						line = (line == null ? "" : line);
						bfreader.close();
						
						// Two consecutive code-27 characters add the landscape option, and a
						// further 27 then 103 pair also adds a 66% fit. Otherwise, 27 then 77
						// followed by 15, with or without another 27 in between, adds a 90% fit.
						if (line.indexOf (String.valueOf(((char)27))+ String.valueOf(((char)27))) >=0) {		
							command = command + " /land ";
							if (line.indexOf (String.valueOf(((char)27))+String.valueOf(((char)103))) >=0) {		
								command = command + " /fit66% ";
							}
						} else {
							if (line.indexOf (String.valueOf(((char)27))+String.valueOf(((char)77))+String.valueOf(((char)27))+String.valueOf(((char)15))) >=0 ||
									line.indexOf (String.valueOf(((char)27))+String.valueOf(((char)77))+String.valueOf(((char)15))) >=0){
								command = command + " /fit90%";
							}
						}
						
						// Se a impressora for principal
						String printerName = gdiPrinter.getName().trim();
						// A printer named principal, in any case, is swapped for the system
						// default printer, but only under the Windows AWT printer job; otherwise
						// the name stays as written and the reason is logged.
						if (gdiPrinter.getName().trim().toLowerCase().equals("principal")){
							if (PrinterJob.lookupPrintServices().length > 0){
								String nm = System.getProperty( "java.awt.printerjob",null );
								if (nm.equalsIgnoreCase( "sun.awt.windows.WPrinterJob" )) {
									Win32PrintServiceLookup wpsl = new Win32PrintServiceLookup();
									PrintService ps = wpsl.getDefaultPrintService();
									printerName = ps.getName();
									Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", "A impressora " + ps.getName() + " foi definida como default.");
								} else {
									Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", "Erro ao utilizar a propriedade default, pois o print service " + nm + " n\u00e3o \u00e9 comp\u00e1tivel!");
								}
							} else {
								Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", "Erro ao utilizar a propriedade default, pois nenhuma impressora est\u00e1 definida como padr\u00e3o!");
							}
							
						}
						// Example: path P, a landscape file and printer X give: P /land  /CP1252
						// /SEL'X' "<absolute file path>".
						command = command + " /CP1252 /SEL'"+ printerName + "' " + "\"" + fileObject.getAbsolutePath() +"\"";
						
						Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", "Usando GDI? " + gdiPrinter.getUseGDI());
						// With useGDI false, the command is skipped. Each byte is read into a char
						// and written in ISO-8859-1, which maps each value 0 to 255 back to the
						// same byte.
						if (gdiPrinter.getUseGDI().equals(new Boolean("false"))){	//then use this code to print					
							RandomAccessFile fileToPrint = new RandomAccessFile(fileObject, "r"); 
								
							if (fileToPrint.length()>0){
								
					            char[] conteudo = new char[(int) fileToPrint.length()];
	
					            for(int i = 0 ; i < fileToPrint.length() ; i++){
					                conteudo[i] = (char) fileToPrint.read();
					            }
						        // Opens the configured name, not the default-printer name resolved
						        // above.
						        FileOutputStream printerOutput = new FileOutputStream(gdiPrinter.getName().trim());
						        PrintStream printerStream = new PrintStream(printerOutput, false, "ISO-8859-1");
						        if (!conteudo.toString().equals("")){
						        	printerStream.print(conteudo);
						        }
						        printerStream.close();
					            
							}
							fileToPrint.close();
							
						} else {	//then use this code to print					

							try {
								// Blocks this listener until the command exits, so the next
								// connection on this port waits until then.
								Runtime.getRuntime().exec(command).waitFor();
							} catch (InterruptedException e) {
								Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", e.getMessage());
								e.printStackTrace();
							}
						}

						
						
						// Deletion runs after either printing mode; a failed delete is only
						// logged.
						if (exclude){
							boolean ret = fileObject.delete();
							if (!ret) {
								Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", "Arquivo n\u00e3o pode ser exclu\u00eddo");
							}
						}
		
						socket.close(); 
					} catch (IOException ioe) { 
						ioe.printStackTrace(); 
						// An IOException during a job is logged, and the loop goes on to the next
						// accept.
						Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", ioe.getMessage());
					}
		
				}
			} catch ( BindException ioe ) {
				// A port already in use ends only this listener; the threads for other printers
				// keep running.
				Redirector.log ("loggdi " + gdiPrinter.getPort() + ".lg", "Porta em uso");
				return false;
			}
		
		}
	}


}
