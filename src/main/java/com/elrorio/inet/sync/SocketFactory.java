package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.FtpException;

import java.net.Socket;

/**
 * Opens the data socket of one transfer command.
 */
interface SocketFactory
{
   Socket connect(String command) throws FtpException;

   void close();
}
