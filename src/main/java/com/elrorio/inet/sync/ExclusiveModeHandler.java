/*
 * Gates a transfer on the server's answer to a preliminary command sent through the listener. The
 * base handler runs the transfer only when the last reply is absent or positive; otherwise an
 * FtpException is raised. After a completed transfer, data protection is set to 'P', with 'C' as
 * the fallback if that request fails.
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.FtpException;

class ExclusiveModeHandler
    extends BaseTransferHandler {

  private ExclusiveModeHandler() {
    super(null);
  }

  @Override
  public void transferIfAllowed(CallbackListener listener, String command,
                                String localDirectory, String remoteFilename) throws
      FtpException {
    listener.sendCommand(strings[1]);

    // Starts as true, so a missing reply lets the transfer go ahead.
    boolean canExcuteSTOR = true;
    Reply statusch = listener.getLastReply();
	  if (statusch != null) {
      Reply reply = listener.getLastReply();
      canExcuteSTOR = reply.isPositive();
	  }

    if (canExcuteSTOR) {
      super.transferIfAllowed(listener, command, localDirectory, remoteFilename);
      listener.completeTransfer();
      try {
	      listener.setDataProtection('P');
      } catch (FtpException fex) {
	      // An FtpException from this fallback is not caught and leaves the method.
	      listener.setDataProtection('C');
      }
    } else {
      throw new FtpException(strings[0]);
    }
  }

  private static final String[] strings;

  static {
    int[] keys = {24, 113, 56, 106, 86};
    String[] strs0 = new String[2];
    char[] buf0 = "".toCharArray();
    int len = buf0.length;
    char[] ptr = buf0;
    for (int i = 0; len > i; i++) {
      ptr[i] = (char) (ptr[i] ^ keys[i % 5]);
    }
    strs0[0] = new String(buf0).intern();
    char[] buf1 = "".toCharArray();
    len = buf1.length;
    ptr = buf1;
    for (int i = 0; len > i; i++) {
      ptr[i] = (char) (ptr[i] ^ keys[i % 5]);
    }
    strs0[1] = new String(buf1).intern();
    strings = strs0;

  }

  ExclusiveModeHandler(HandlerContext context) {
    this();
  }
}
