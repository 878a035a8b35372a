/*
 * Collects logger, transport, connection and authentication settings and turns them into an
 * authenticated connection client. The logger setters push the new level or stream into whichever
 * transport and connection configurations are held at that moment. createConnectionClient opens a
 * transport, asks it for the user-authentication service, runs a copy of the stored authentication
 * request, and only then wraps the transport in a ConnectionClient. Whenever a step reports an
 * error, the transport is closed before throwing.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.encoding2.Config;
import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.AuthenticationRequest;
import com.elrorio.inet.ssh.authentication.requests.UserDataBasedRequest;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.ConnectionConfiguration;
import com.elrorio.inet.ssh.transport.ServiceRequest;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;
import com.elrorio.util.Level2;
import com.elrorio.util.Logger2;

import java.io.IOException;
import java.io.PrintStream;

public class SshConfiguration {

    private volatile Level2 loggerLevel = Level2.DEFAULT;
    private volatile PrintStream loggerStream = System.out;
    private volatile TransportConfiguration transportConfiguration = null;
    private volatile ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
    /**
     * Acts as a prototype that createConnectionClient clones for every connection, so this class
     * never sets a user or session on the stored instance itself.
     */
    private AuthenticationRequest authenticationRequest = new UserDataBasedRequest();

    private static final String[] strings = {"".intern(), "".intern()};

    public SshConfiguration() {
        this.transportConfiguration = new TransportConfiguration();
    }

    public SshConfiguration(TransportConfiguration transportConfiguration) {
        this.transportConfiguration = transportConfiguration;
    }

    public Level2 getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(Level2 loggerLevel) {
        this.loggerLevel = loggerLevel;
        // The level is forwarded to both configurations so that later transports and connections
        // log at the same level as loggers from createLogger.
        transportConfiguration.setLoggerLevel(loggerLevel);
        connectionConfiguration.setLoggerLevel(loggerLevel);
    }

    public PrintStream getLoggerStream() {
        return loggerStream;
    }

    public void setLoggerStream(PrintStream loggerStream) {
        this.loggerStream = loggerStream;
        transportConfiguration.setLoggerStream(loggerStream);
        connectionConfiguration.setLoggerStream(loggerStream);
    }

    public Logger2 createLogger() {
        // Each call builds a new logger from the level and stream current at call time.
        return new Logger2(loggerLevel, loggerStream);
    }

    public TransportConfiguration getTransportConfiguration() {
        return transportConfiguration;
    }

    public void setTransportConfiguration(TransportConfiguration transportConfiguration) {
        Assertions.checkNotNull(transportConfiguration);
        this.transportConfiguration = transportConfiguration;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    public void setConnectionConfiguration(ConnectionConfiguration connectionConfiguration) {
        this.connectionConfiguration = connectionConfiguration;
    }

    public AuthenticationRequest getAuthenticationRequest() {
        return authenticationRequest;
    }

    public void setAuthenticationRequest(AuthenticationRequest authenticationRequest) {
        Assertions.checkNotNull(authenticationRequest);
        this.authenticationRequest = authenticationRequest;
    }

    public ConnectionClient createConnectionClient(Config conf, User user) throws IOException {
        TransportClient tc = new TransportClient(conf, transportConfiguration);
        ServiceRequest sr = new ServiceRequest();
        // The transport must grant the user-authentication service before any authentication
        // request is sent on it.
        sr.setServiceName("ssh-userauth");
        sr.setSession(tc);
        sr.run();
        // ServiceRequest reports failure through getError instead of throwing. The error is
        // therefore checked here, the transport is closed, and IoUtils converts the error into an
        // IOException.
        if (sr.getError() != null) {
            tc.close();
            throw IoUtils.toIOException(sr.getError());
        }
        // each connection authenticates with its own copy of the configured request
        AuthenticationRequest authRequest = (AuthenticationRequest) authenticationRequest.clone();
        authRequest.setUser(user);
        // The requested service is the connection service that the returned ConnectionClient runs
        // on top of this transport.
        authRequest.setServiceName("ssh-connection");
        authRequest.setTransportSession(tc);
        authRequest.run();
        Throwable error = authRequest.getError();
        // Authentication failures are rethrown unchanged so callers can tell them apart. Any other
        // error becomes a new IOException carrying only its message.
        if (error instanceof AuthenticationException) {
            tc.close();
            throw (AuthenticationException) error;
        } else if (error != null) {
            tc.close();
            throw new IOException(error.getMessage());
        } else {
            // On success the transport stays open and is handed to the ConnectionClient along with
            // the current connection configuration.
            return new ConnectionClient(tc, connectionConfiguration);
        }
    }
}
