package com.ralmerel.pdqute;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends command bytes to a network receipt printer.
 */
public class Communication {
	public enum Result {
		Success, ErrorUnknown
	}

	private static final int DEFAULT_PRINTER_PORT = 9100;

	/**
	 * Opens portName ("TCP:host" or "TCP:host:port"), writes the commands and closes it.
	 */
	public static Result sendCommands(byte[] commands, String portName, String printerType, int timeoutMs, Context context) {
		String[] parts = portName.split(":");
		if(parts.length < 2 || !parts[0].equalsIgnoreCase("TCP")) {
			return Result.ErrorUnknown;
		}

		try(Socket socket = new Socket()) {
			int port = parts.length > 2 ? Integer.parseInt(parts[2]) : DEFAULT_PRINTER_PORT;
			socket.connect(new InetSocketAddress(parts[1], port), timeoutMs);
			socket.setSoTimeout(timeoutMs);
			OutputStream out = socket.getOutputStream();
			out.write(commands);
			out.flush();
			return Result.Success;
		} catch(IOException | RuntimeException e) {
			Logger.logError("printer", e);
			return Result.ErrorUnknown;
		}
	}
}
