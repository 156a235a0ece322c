/*
 * Drives the running redirector over TCP and checks its effects through files in the working
 * directory: per-port logs, the LPT1 device file, the GDI program's output and leftover .esc
 * files. Every test shares one instance and its static printersConfig, so tests that change
 * settings restore them in finally.
 */
package com.melratro.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// O programa iniciado como main o inicia, com o config.xml do projeto: 9100 principal (GDI), 9101 LPT1 (direto)
public class RedirectorTest {

	@BeforeAll
	static void start() throws Exception {
		// Removes files from earlier runs so that waitFor and read see only this run's content.
		for (String file : new String[] {"loggdi.lg", "loggdi 9100.lg", "loggdi 9101.lg", "LPT1", "melratrogdi.out"}) {
			new File(file).delete();
		}
		// main must return for the tests to run, while the listeners keep serving.
		Redirector.main(new String[0]);
	}

	static String read(String file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so raw bytes such as \351 and \200 compare
		// exactly.
		return new String(Files.readAllBytes(new File(file).toPath()), "ISO-8859-1");
	}

	static void waitFor(String file, String text) throws Exception {
		String content = "";
		// Polls up to 100 times at 100 ms, about 10 seconds, and a missing file counts as empty.
		for (int i = 0; i < 100 && !content.contains(text); i++) {
			Thread.sleep(100);
			content = new File(file).exists() ? read(file) : "";
		}
		assertTrue(content.contains(text), file + ": " + content);
	}

	// Envia o trabalho e espera o programa fechar a conexao, o que ele faz depois de imprimir
	static void send(int port, String job) throws Exception {
		finish(open(port, job));
	}

	static Socket open(int port, String job) throws Exception {
		// The log line marks the port as ready; connecting earlier could be refused.
		waitFor("loggdi " + port + ".lg", "Escutando Porta: " + port);
		Socket socket = new Socket("localhost", port);
		socket.getOutputStream().write(job.getBytes("ISO-8859-1"));
		return socket;
	}

	static void finish(Socket socket) throws Exception {
		// Bounds the wait to 10 s, so a server that never closes fails the test instead of hanging
		// it.
		socket.setSoTimeout(10000);
		// End of stream tells the server the job is complete; read then returning -1 shows the
		// server closed after printing.
		socket.shutdownOutput();
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
	}

	// O que o substituto do programa GDI recebeu: os parametros e o conteudo
	static String gdi(String job) throws Exception {
		new File("melratrogdi.out").delete();
		send(9100, job);
		return read("melratrogdi.out");
	}

	static List escFiles() {
		return Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".esc")));
	}

	@Test
	void mainListensOnEveryConfiguredPort() throws Exception {
		waitFor("loggdi 9100.lg", "Escutando Porta: 9100");
		waitFor("loggdi 9101.lg", "Escutando Porta: 9101");
	}

	@Test
	void configXmlSettingsAreRead() {
		ConfigData config = Redirector.printersConfig;
		assertEquals("yes stubs/melratrogdi", config.getExcludeFile() + " " + config.getMelratroGDIPath());
		GDIPrinter principal = (GDIPrinter) config.getGdiPrinter().get(0);
		GDIPrinter lpt1 = (GDIPrinter) config.getGdiPrinter().get(1);
		assertEquals("9100 principal true", principal.getPort() + " " + principal.getName() + " " + principal.getUseGDI());
		assertEquals("9101 LPT1 false", lpt1.getPort() + " " + lpt1.getName() + " " + lpt1.getUseGDI());
	}

	@Test
	void gdiJobGoesToTheDefaultPrinter() throws Exception {
		assertEquals("/CP1252 /SEL'Laser'\nlinha 1\nlinha 2\n", gdi("linha 1\nlinha 2\n"));
		assertTrue(read("loggdi 9100.lg").contains("A impressora Laser foi definida como default."));
	}

	@Test
	void layoutSwitchesComeFromTheFirstLine() throws Exception {
		// Three ESC then g give /land /fit66%, two ESC give /land, and ESC M with SI gives /fit90%
		// with or without an ESC before SI.
		assertTrue(gdi("\033\033\033g x").startsWith("/land /fit66% /CP1252"));
		assertTrue(gdi("\033\033 x").startsWith("/land /CP1252"));
		assertTrue(gdi("\033M\033\017 x").startsWith("/fit90% /CP1252"));
		assertTrue(gdi("\033M\017 x").startsWith("/fit90% /CP1252"));
		// Escapes after the first line change nothing.
		assertTrue(gdi("x\n\033\033").startsWith("/CP1252"));
	}

	@Test
	void rawJobBytesReachTheDevice() throws Exception {
		send(9101, "RAW \351\200\033@\n");
		assertEquals("RAW \351\200\033@\n", read("LPT1"));
		// O arquivo .esc e o dispositivo sao fechados ao fim do trabalho
		for (File fd : new File("/proc/self/fd").listFiles()) {
			String target = fd.exists() ? Files.readSymbolicLink(fd.toPath()).toString() : "";
			assertTrue(!target.endsWith("LPT1") && !target.contains(".esc"), target);
		}
	}

	@Test
	void jobsOnTwoPortsAtOnceKeepTheirOwnCommand() throws Exception {
		new File("melratrogdi.out").delete();
		// Leaves a 9100 job open while a 9101 job completes, so each port's command must stay
		// separate.
		Socket principal = open(9100, "\033\033 A");
		Thread.sleep(500);
		send(9101, "B");
		finish(principal);
		assertTrue(read("melratrogdi.out").startsWith("/land /CP1252 /SEL'Laser'"), read("melratrogdi.out"));
		assertEquals("B", read("LPT1"));
		// Trabalhos recebidos no mesmo milissegundo nao dividem o arquivo .esc
		new File("melratrogdi.out").delete();
		for (int i = 0; i < 20; i++) {
			Socket a = new Socket("localhost", 9100), b = new Socket("localhost", 9101);
			a.getOutputStream().write('A');
			b.getOutputStream().write('B');
			finish(a);
			finish(b);
			assertEquals("B", read("LPT1"));
		}
		// The output accumulates each job; removing everything from the first slash to the line
		// end turns "/CP1252 /SEL'Laser'\nA" into "\nA", so 20 jobs give 20 copies.
		assertEquals(String.join("", Collections.nCopies(20, "\nA")), read("melratrogdi.out").replaceAll("/.*", ""));
	}

	@Test
	void excludeFileDecidesWhetherTheEscFileStays() throws Exception {
		// With ExcludeFile "yes" the job's .esc file is removed, leaving the listing unchanged.
		List before = escFiles();
		gdi("apagado");
		assertEquals(before, escFiles());
		// Takes effect on the next job; restored in finally so later tests keep "yes".
		Redirector.printersConfig.setExcludeFile("no");
		try {
			gdi("mantido");
		} finally {
			Redirector.printersConfig.setExcludeFile("yes");
		}
		List kept = new ArrayList(escFiles());
		kept.removeAll(before);
		assertEquals(1, kept.size());
		assertEquals("mantido", read((String) kept.get(0)));
	}

	@Test
	void portInUseIsLoggedWhileTheListenersGoOn() throws Exception {
		// This second instance cannot bind either port, so it logs "Porta em uso" for each while
		// the first keeps serving.
		new Redirector().startListener();
		waitFor("loggdi 9100.lg", "Porta em uso");
		waitFor("loggdi 9101.lg", "Porta em uso");
		send(9101, "ainda escutando");
		assertEquals("ainda escutando", read("LPT1"));
	}

	@Test
	void otherPrinterJobIsNotCompatibleAndTheListenerGoesOn() throws Exception {
		// A non-Windows printer job makes the default-printer lookup fail, so the job selects the
		// configured name "principal" and the error is logged; the next job selects Laser again.
		System.setProperty("java.awt.printerjob", "sun.print.PSPrinterJob");
		try {
			assertTrue(gdi("x").startsWith("/CP1252 /SEL'principal'"));
		} finally {
			System.setProperty("java.awt.printerjob", "sun.awt.windows.WPrinterJob");
		}
		assertTrue(read("loggdi 9100.lg").contains("Erro ao utilizar a propriedade default, pois o print service sun.print.PSPrinterJob"));
		assertTrue(gdi("y").startsWith("/CP1252 /SEL'Laser'"));
	}
}
