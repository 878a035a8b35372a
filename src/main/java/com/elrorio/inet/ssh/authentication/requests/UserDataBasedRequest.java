/*
 * Builds the method part of the authentication request from the user. With no key pair it uses the
 * password method. Otherwise it uses the publickey method with a signature, choosing RSA when the
 * public key is an RSAKey and DSS for any other key.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationRequest;
import com.elrorio.inet.ssh.transport.keyformat.DSSKeyFormat;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.keyformat.RSAKeyFormat;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.interfaces.RSAKey;

/** Authenticates with the user's key pair when there is one ("publickey"), else with the password. */
public class UserDataBasedRequest extends AuthenticationRequest {

    @Override
    protected ByteArrayOutputStream createRequest() throws IOException {
        KeyPair pair = user.getKeyPair();
        if (pair == null) {
            ByteArrayOutputStream bos = start("password");
            // FALSE: not a password change, so no new password follows.
            bos.write(0);
            SshString.writeValue(user.getPassword(), "UTF-8", bos);
            return bos;
        }
        KeyFormat format = pair.getPublic() instanceof RSAKey ? new RSAKeyFormat() : new DSSKeyFormat();
        ByteArrayOutputStream bos = start("publickey");
        bos.write(1);
        SshString.writeValue(format.getAlgorithm(), "UTF-8", bos);
        SshString.writeValue(format.format(pair.getPublic()), bos);
        // The signature covers the session id as an SSH string, the request type byte 50 and the
        // request written so far, and is then appended after them, as RFC 4252 section 7 lays out.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        SshString.writeValue(transport.getSessionId(), signed);
        signed.write(50);
        signed.write(bos.toByteArray());
        SshString.writeValue(format.sign(signed.toByteArray(), pair.getPrivate()), bos);
        return bos;
    }
}
