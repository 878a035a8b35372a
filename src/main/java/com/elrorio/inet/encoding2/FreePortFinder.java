/*
 * Finds a free server port by trying to bind each port from min up to max and returning the first
 * ServerSocket that opens, either directly or through a given ServerSocketFactory. A bind failure
 * (IOException) moves on to the next port, and once the range is used up an Exception carrying
 * errorMessage is thrown. Both methods read Config.flag, which keeps the loop running regardless
 * of the range while it is true.
 */
package com.elrorio.inet.encoding2;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

public class FreePortFinder {

	private static final String errorMessage;

	public FreePortFinder() {

	}

	public static ServerSocket findFreePort(int min, int max) throws Exception {
		int i = min;
		ServerSocket servSocket = null;
		boolean flag=Config.flag;
		while(flag||((i <= max) && (servSocket == null)))
		{
			try
			{
				// A backlog of 0 leaves the queue length to the implementation's default.
				servSocket=new ServerSocket(i,0);
			}
			catch(IOException ioExp)
			{
				i++;
				continue;
			}
			return servSocket;
		}

			throw new Exception(errorMessage);
	}

	public static ServerSocket findFreePort(ServerSocketFactory factory,
			int min, int max) throws Exception {
		int i = min;
		ServerSocket servSocket = null;
		boolean flag=Config.flag;		
		while(flag||((i <= max) && (servSocket == null))) 
		{
			try {
				servSocket = factory.createServerSocket(i, 0);
				} 
			catch (IOException ioExp) {
				i++;
				continue;
			}
			return servSocket;
		}
			throw new Exception(errorMessage);

	}

	static {
		// Builds errorMessage by XOR-ing each character with a repeating five-value key.
		char[] ochars="".toCharArray();
		char[] key = { 68, 19, 96, 70, 19 };
		for(int k2=0;k2 <(ochars.length);k2++)
		{
			ochars[k2]=(char)(ochars[k2] ^ key[k2 % 5]);
		}
		String encodedMessage=new String(ochars).intern();
		errorMessage = encodedMessage;
	}
}
