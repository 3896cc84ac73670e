/*
 * Chooses how the forwarder proves itself to the IC from what its keystore holds, and keeps an
 * IC-signed certificate renewed before it expires. authorize loads or creates the keystore, then
 * uses a custom certificate when the own alias is present. Otherwise it verifies the stored
 * IC-signed certificate or obtains a new one through AuthClient's challenge, CSR and signing
 * calls. A successful IC-signed authorization records the expiry in certExpirationDate and
 * schedules a reissue on a one-thread scheduler, and each reissue attempt schedules the next. The
 * router exception listener reads that expiry and, once it has passed, forces authorize under a
 * lock and stops the process if that fails.
 */
package com.lanmeno.crs.forwarder.auth;

import com.lanmeno.crs.forwarder.CertificateUtils;
import com.lanmeno.crs.forwarder.ForwarderConfig;
import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.Stoppable;
import com.lanmeno.crs.forwarder.cloud.CloudConnectionManager;
import com.lanmeno.crs.forwarder.settings.ForwarderSettings;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;

public class ForwarderAuthManager implements Stoppable {
    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(ForwarderAuthManager.class);

    private final ForwarderSettings settings;
    private final AuthClient client;

    private final ScheduledExecutorService scheduler;
    /**
     * Holds the expiry of the certificate in use, or null until an authorization succeeds; it is
     * shared between the reissue task and the router listener.
     */
    private final AtomicReference<Date> certExpirationDate = new AtomicReference<>();

    /**
     * Guards only the forced re-authorization; scheduled reissues and direct authorize calls do
     * not take it.
     */
    private final Lock lock = new ReentrantLock();

    private final long beforeCertExpirationInMs;

    public ForwarderAuthManager(ForwarderSettings forwarderSettings, CloudConnectionManager cloudManager) {
        this.settings = forwarderSettings;
        this.client = new AuthClient(settings.getForwarderAccessKey(), cloudManager);
        // With a single thread, reissue tasks run one at a time.
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.beforeCertExpirationInMs = TimeUnit.SECONDS.toMillis(ForwarderConfig.getLong("forwarder.reissueCertificate.beforeExpiration"));
    }

    public Optional<String> getForwarderId() {
        return client.getForwarderId();
    }

    public Consumer<Throwable> getRouterExceptionListener() {
        return ex -> {
            // Only a handshake failure, either thrown directly or as the immediate cause, triggers
            // the check; deeper causes are ignored. The check runs on the thread that invokes the
            // listener and can block it while authorize talks to the IC.
            if (ex instanceof SSLHandshakeException || ex.getCause() instanceof SSLHandshakeException) {
                authorizeAndShutdownOnFailure();
            }
        };
    }

    private void authorizeAndShutdownOnFailure() {
        Date actualNotAfter = certExpirationDate.get();
        // getRemainingTime returns -1 for a null expiry, so a handshake failure before any
        // successful authorization also forces one.
        if (getRemainingTime(actualNotAfter) <= 0) {
            //if lock is locked then authentication is already in progress and there is no need to forcibly authorize
            if (lock.tryLock()) {
                try {
                    //re-check that certificate has expired, because it may have been updated since the first check
                    actualNotAfter = certExpirationDate.get();
                    if (getRemainingTime(actualNotAfter) > 0) {
                        return;
                    }
                    logger.warn("The certificate used by the forwarder has expired, will try to force authorize the forwarder and reissue its certificate: currentCertNotAfter={}", actualNotAfter);
                    AuthResult result = authorize();
                    if (result != AuthResult.SUCCESS) {
                        logger.error("Failed to force authorize the forwarder, the application will be stopped");
                        // Exits with code 4 here, distinct from the 3 used when scheduling finds
                        // the certificate already expired.
                        ForwarderUtils.shutdownForwarder(4);
                    } else {
                        logger.info("Forwarder re-authorized successfully: updatedCertNotAfter={}", certExpirationDate.get());
                    }
                } finally {
                    lock.unlock();
                }
            }
        } else {
            logger.debug("The forwarder certificate has not expired, there is no need to forcefully re-authorize the forwarder: currentCertNotAfter={}", actualNotAfter);
        }
    }

    /**
     * Does not throw: keystore errors, timeouts and other exceptions are logged and returned as
     * FAILED. Once the own alias is present, the custom certificate is used and no reissue is
     * scheduled.
     */
    public AuthResult authorize() {
        try {
            KeyStore keyStore;
            try {
                if (!settings.getForwarderKeystore().toFile().exists()) {
                    logger.warn("The JKS keystore does not exist at the specified path, an empty keystore will be created: path={}", settings.getForwarderKeystore());
                    CertificateUtils.createKeystore(settings.getForwarderKeystore(), settings.getForwarderKeystorePwd());
                }
                keyStore = CertificateUtils.loadKeystore(settings::getForwarderKeystoreInputStream, settings.getForwarderKeystorePwd());
            } catch (GeneralSecurityException | IOException e) {
                // Wrapped only for its message; the outer catch still turns it into FAILED.
                throw new IllegalArgumentException("Invalid keystore file and/or keystore password specified (details: " + e.getMessage() + ")", e);
            }
            String ownCertAlias = ForwarderConfig.getString("forwarder.keystore.ownCertAlias");
            if (keyStore.containsAlias(ownCertAlias)) {
                return authorizeOwnCertificate(keyStore, ownCertAlias);
            } else {
                String icCertAlias = ForwarderConfig.getString("forwarder.keystore.icCertAlias");
                if (keyStore.containsAlias(icCertAlias)) {
                    AuthResult result = authorizeIcCertificate(keyStore, icCertAlias);
                    if (result == AuthResult.SUCCESS) {
                        // Reads the certificate from the keystore again so that the reissue
                        // schedule uses its expiry.
                        scheduleCertificateReissue(keyStore, icCertAlias, (X509Certificate) keyStore.getCertificate(icCertAlias));
                        return result;
                    } else {
                        // Any non-success result deletes the stored certificate, FAILED included;
                        // only CERT_EXPIRED and UNAUTHORIZED then go on to request a new one
                        // below.
                        boolean deleted = CertificateUtils.deleteByAlias(icCertAlias, keyStore, settings.getForwarderKeystore(), settings.getForwarderKeystorePwd());
                        if (deleted) {
                            logger.info("Invalid IC-signed certificate successfully deleted from the provided keystore: alias={}, keystore={}", icCertAlias, settings.getForwarderKeystore());
                        }
                        if (result == AuthResult.FAILED) {
                            return result;
                        }
                    }
                }
                // Reached when no IC-signed certificate was stored or the stored one was just
                // rejected and deleted.
                AuthResult result = issueIcSignedCertificate(keyStore, icCertAlias);
                if (result == AuthResult.SUCCESS) {
                    scheduleCertificateReissue(keyStore, icCertAlias, (X509Certificate) keyStore.getCertificate(icCertAlias));
                }
                return result;
            }
        } catch (Exception e) {
            ForwarderUtils.logException(logger, e, "Failed to authorize forwarder");
            return AuthResult.FAILED;
        }
    }

    /**
     * An expired certificate returns CERT_EXPIRED without contacting the IC. A timeout in
     * getForwarderState is not caught here and reaches authorize's catch. State UNKNOWN gives
     * FAILED, while DISABLED, UNAUTHORIZED and NOT_FOUND give UNAUTHORIZED.
     */
    private AuthResult authorizeOwnCertificate(KeyStore keyStore, String alias) throws GeneralSecurityException {
        logger.info("Authorize forwarder in case when a custom certificate is provided");
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
        if (CertificateUtils.isCertExpired(certificate)) {
            logger.error("Failed to authenticate forwarder, custom certificate has expired");
            return AuthResult.CERT_EXPIRED;
        }
        ForwarderState state = client.getForwarderState();
        if (state == ForwarderState.ACTIVE) {
            logger.info("Forwarder successfully authorized with custom certificate");
            // Recorded so that the router listener can tell when this certificate lapses.
            certExpirationDate.set(certificate.getNotAfter());
            return AuthResult.SUCCESS;
        } else {
            logger.error("Failed to authorize forwarder, state is invalid: state={}", state);
            return state == ForwarderState.UNKNOWN ? AuthResult.FAILED : AuthResult.UNAUTHORIZED;
        }
    }

    /**
     * The certificate is sent to the IC as PEM; any exception, including a client timeout, becomes
     * FAILED instead of propagating.
     */
    private AuthResult authorizeIcCertificate(KeyStore keyStore, String alias) throws GeneralSecurityException {
        AuthResult authResult;
        logger.info("Authorize forwarder with an IC-signed certificate");
        X509Certificate forwarderCertificate = (X509Certificate) keyStore.getCertificate(alias);
        if (CertificateUtils.isCertExpired(forwarderCertificate)) {
            logger.warn("Failed to authenticate forwarder, IC-signed certificate has expired");
            authResult = AuthResult.CERT_EXPIRED;
        } else {
            try {
                AuthClient.ExecutionResult verifyResult = client.verifyIcCertificate(CertificateUtils.certificateToPEM(forwarderCertificate));
                authResult = toAuthResult(verifyResult);
            } catch (Exception e) {
                ForwarderUtils.logException(logger, e, "Failed to verify IC-signed certificate");
                authResult = AuthResult.FAILED;
            }
        }
        return authResult;
    }

    /**
     * The steps depend on their order: the challenge yields the secret that the new private key
     * signs, and the CSR and signature travel together in one request. A failed challenge returns
     * before any key is generated. The keystore is written only after the returned chain parses.
     */
    private AuthResult issueIcSignedCertificate(KeyStore keyStore, String alias) {
        logger.info("Issue forwarder certificate signed by IC");
        try {
            ForwarderUtils.Pair<AuthClient.ExecutionResult, String> initChallenge = client.initCertChallenge();
            if (initChallenge.first != AuthClient.ExecutionResult.SUCCESS) {
                return toAuthResult(initChallenge.first);
            }
            String secret = Objects.requireNonNull(initChallenge.second, "secret");
            // A fresh key pair is generated for every issue, with its size taken from config.
            KeyPair generatedKeyPair = CertificateUtils.generateKeyPair(ForwarderConfig.getInteger("forwarder.privateKey.size"));
            var issueResult = client.issueIcSignedCertificate(
                    CertificateUtils.generateCSR(generatedKeyPair, settings.getForwarderDomainNames()),
                    secret,
                    CertificateUtils.sign(generatedKeyPair.getPrivate(), secret));
            if (issueResult.first == AuthClient.ExecutionResult.SUCCESS) {
                List<X509Certificate> chain = CertificateUtils.toCertificateChain(issueResult.second);
                CertificateUtils.setCertificateChain(alias, keyStore, settings.getForwarderKeystore(), generatedKeyPair.getPrivate(), settings.getForwarderKeystorePwd(), chain);
                logger.info("Certificate chain successfully added to the provided keystore: alias={}, keystore={}", alias, settings.getForwarderKeystore());
            }
            return toAuthResult(issueResult.first);
        } catch (Exception e) {
            ForwarderUtils.logException(logger, e, "Failed to issue IC-signed certificate");
            return AuthResult.FAILED;
        }
    }

    /**
     * The delay keeps beforeCertExpirationInMs of margin when there is room, and is otherwise half
     * the remaining time. With a one-day margin, 10 days left gives a 9-day delay and 12 hours
     * left gives 6 hours. A failed reissue reschedules with the same certificate, so retries come
     * at halving intervals until it lapses and this method shuts down with code 3.
     */
    private void scheduleCertificateReissue(KeyStore keyStore, String alias, X509Certificate forwarderCertificate) {
        Date notAfter = forwarderCertificate.getNotAfter();
        long remainingTime = getRemainingTime(notAfter);
        if (remainingTime <= 0) {
            logger.error("The forwarder certificate has expired, data from all VMs cannot be forwarded: certificateNotAfter={}", notAfter);
            ForwarderUtils.shutdownForwarder(3);
            return;
        }
        // Set only for a certificate that is still valid, so the listener compares against the
        // latest one scheduled.
        certExpirationDate.set(notAfter);
        long reissueDelayInMs = remainingTime < beforeCertExpirationInMs ?
                remainingTime / 2 :
                remainingTime - beforeCertExpirationInMs;
        logger.info("Schedule the forwarder certificate reissue: reissueDate={}, certificateNotAfter={}", Date.from(Instant.now().plusMillis(reissueDelayInMs)), notAfter);
        scheduler.schedule(() -> {
            // Runs on the scheduler thread without taking the lock, so it can overlap a forced
            // authorize from the router listener.
            var result = reissueForwarderCertificate(keyStore, alias, forwarderCertificate);
            if (result == AuthResult.SUCCESS) {
                logger.info("Forwarder certificate successfully reissued");
            } else {
                logger.error("Failed to reissue the forwarder certificate: reissueResult={}", result);
            }
        }, reissueDelayInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * On success, the new certificate is read back from the keystore passed in and its expiry
     * drives the next schedule. If that read fails, the method returns FAILED and schedules no
     * further reissue.
     */
    private AuthResult reissueForwarderCertificate(KeyStore keyStore, String alias, X509Certificate current) {
        logger.info("Previously issued certificate will expire soon, trying to reissue a new forwarder certificate: now={}, notAfter={}",
                new Date(), current.getNotAfter());
        AuthResult authResult = issueIcSignedCertificate(keyStore, alias);
        if (authResult != AuthResult.SUCCESS) {
            scheduleCertificateReissue(keyStore, alias, current);
            return authResult;
        } else {
            try {
                var reissued = (X509Certificate) keyStore.getCertificate(alias);
                scheduleCertificateReissue(keyStore, alias, reissued);
                return AuthResult.SUCCESS;
            } catch (Exception e) {
                ForwarderUtils.logException(logger, e, "An error occurred while reissuing the forwarder certificate");
                return AuthResult.FAILED;
            }
        }
    }

    /**
     * Returns the milliseconds until notAfter, negative once it has passed; -1 stands for an
     * unknown expiry, so callers treat it as expired.
     */
    private long getRemainingTime(Date notAfter) {
        if (notAfter == null) {
            return -1;
        }
        Date now = new Date();
        return notAfter.getTime() - now.getTime();
    }

    /**
     * FAILED falls to the default; CERT_EXPIRED never comes from a client result.
     */
    private AuthResult toAuthResult(AuthClient.ExecutionResult executionResult) {
        switch (executionResult) {
            case SUCCESS:
                return AuthResult.SUCCESS;
            case UNAUTHORIZED:
                return AuthResult.UNAUTHORIZED;
            default:
                return AuthResult.FAILED;
        }
    }

    /**
     * Passes the scheduler and the configured termination timeout to shutdownExecutor; a timeout
     * is logged and rethrown with its own message.
     */
    @Override public void stop() throws Exception {
        try {
            ForwarderUtils.shutdownExecutor(scheduler, ForwarderConfig.getLong("cloud.authTermination.msTimeout"));
        } catch (TimeoutException e) {
            ForwarderUtils.logException(logger, e, "Certificate reissue scheduler was interrupted on timeout");
            throw new TimeoutException("Certificate reissue scheduler timed out");
        }
    }
}
