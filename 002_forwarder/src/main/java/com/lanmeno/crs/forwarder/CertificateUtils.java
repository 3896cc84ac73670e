/*
 * Manages the forwarder's TLS identity with JDK KeyStore and BouncyCastle calls. It can create or
 * load a JKS keystore, generate an RSA key pair and build a PEM PKCS#10 signing request for a set
 * of domain names. setCertificateChain then stores the returned chain under an alias together with
 * the private key. Both setCertificateChain and deleteByAlias write the whole in-memory keystore
 * over the existing file, so the file must exist first; createKeystore is the method here that
 * creates it. The other helpers sign text with SHA256withRSA, turn a certificate into PEM, parse a
 * chain from text and check a certificate's validity window.
 */
package com.lanmeno.crs.forwarder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.IPAddress;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Provides utilities to work with the CRS Forwarder certificates and keystores
 */
public class CertificateUtils {
    /**
     * Markers that certificateToPEM puts around the encoded DER bytes; the body between them is
     * whatever ForwarderUtils.encode returns.
     */
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";

    /**
     * Only static helpers, so instances are never needed.
     */
    private CertificateUtils() {
    }

    /**
     * Loads keystore by the given stream provider and password
     * @param keystoreStream provides an input stream for the keystore
     * @param password password to access the keystore
     * @return keystore loaded from the given input stream
     */
    public static KeyStore loadKeystore(Supplier<InputStream> keystoreStream, String password) throws GeneralSecurityException, IOException {
        // The stream must hold a JKS keystore. The supplier is called once per load and its stream
        // is closed by try-with-resources, so it has to give a new stream each time;
        // ForwarderInitializer loads on every accepted connection.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream is = keystoreStream.get()) {
            ks.load(is, password.toCharArray());
        }
        return ks;
    }

    /**
     * Loading with a null stream gives an empty keystore. CREATE_NEW makes the call fail if the
     * file already exists, so an existing keystore is never replaced.
     */
    public static void createKeystore(Path keystorePath, String password) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("JKS");
        char[] pwd = password.toCharArray();
        ks.load(null, pwd);
        try (OutputStream fos = Files.newOutputStream(keystorePath, StandardOpenOption.CREATE_NEW)) {
            ks.store(fos, pwd);
        }
    }

    /**
     * keySize is in bits, for example 2048; the generator rejects sizes it does not support.
     */
    public static KeyPair generateKeyPair(int keySize) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(keySize);
        return kpg.generateKeyPair();
    }

    public static byte[] generateCSR(KeyPair keyPair, Set<String> domains)
            throws IOException, OperatorCreationException {
        String commonName = null;
        List<GeneralName> alternativeNames = new ArrayList<>();
        for (String domain : domains) {
            boolean isIpAddress = IPAddress.isValid(domain);
            if (commonName == null && !isIpAddress) {
                commonName = domain;
                continue;
            }
            alternativeNames.add(new GeneralName(isIpAddress ? GeneralName.iPAddress : GeneralName.dNSName, domain));
        }
        // An empty set, or a set of IP literals only, ends here.
        if (commonName == null) {
            throw new IllegalArgumentException("Certificate Common Name cannot be represented by an IP address, FQDN must be used instead: providedDomains=" + domains);
        }
        PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + commonName), keyPair.getPublic());
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        ContentSigner signer = csBuilder.build(keyPair.getPrivate());
        // The extensionRequest attribute is added only when there is at least one SAN, so a
        // single-domain request carries just the CN.
        if (!alternativeNames.isEmpty()) {
            ExtensionsGenerator extGen = new ExtensionsGenerator();
            GeneralNames subjectAltNames = new GeneralNames(alternativeNames.toArray(new GeneralName[0]));
            extGen.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
            p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
        }
        PKCS10CertificationRequest csr = p10Builder.build(signer);
        // Closing the PemWriter in the try block flushes its buffer into pemCsr; reading the
        // StringWriter before the close could return partial text.
        PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
        StringWriter pemCsr = new StringWriter();
        try (PemWriter pemWriter = new PemWriter(pemCsr)) {
            pemWriter.writeObject(pemObject);
        }
        return pemCsr.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Add certificate chain to keystore
     */
    public static void setCertificateChain(String alias, KeyStore keyStore, Path keystorePath, PrivateKey privateKey, String password, List<X509Certificate> chain) throws GeneralSecurityException, IOException {
        // The caller's list may be reversed in place, so that the end-entity certificate matching
        // privateKey comes first, as setKeyEntry expects. The entry replaces any existing one
        // under the alias. The key password is the keystore password, which is the same password
        // loadCertificate in ForwarderInitializer uses to open the key.
        checkChainOrder(chain);
        keyStore.setKeyEntry(alias, privateKey, password.toCharArray(), chain.toArray(new X509Certificate[0]));
        store(keyStore, keystorePath, password);
    }

    /**
     * Validate order of the certificate chain.
     * If chain starts with intermediate certificate instead of end-entity then the chain is reversed
     *
     * @param chain list of provided certificates
     */
    private static void checkChainOrder(List<X509Certificate> chain) {
        // An empty chain throws here. Only the first certificate is checked: bit 5 of key usage is
        // keyCertSign, so a first certificate that can sign certificates is taken to be a CA, and
        // the list is reversed, turning [intermediate, leaf] into [leaf, intermediate]. A
        // certificate with no key usage extension returns null and leaves the order unchanged.
        X509Certificate first = chain.get(0);
        boolean[] keyUsage = first.getKeyUsage();
        boolean keyCertSign = keyUsage != null && keyUsage[5];
        if (keyCertSign) {
            // chain provided in wrong order (intermediate certificates first, end-entity certificate last)
            Collections.reverse(chain);
        }
    }

    /**
     * Returns false without writing the file when the alias is absent.
     */
    public static boolean deleteByAlias(String alias, KeyStore keyStore, Path keystorePath, String password) throws GeneralSecurityException, IOException {
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
            store(keyStore, keystorePath, password);
            return true;
        }
        return false;
    }

    /**
     * TRUNCATE_EXISTING without CREATE means the file must already exist; otherwise opening it
     * throws.
     */
    private static void store(KeyStore keyStore, Path keystorePath, String password) throws GeneralSecurityException, IOException {
        try (OutputStream os = Files.newOutputStream(keystorePath, StandardOpenOption.TRUNCATE_EXISTING)) {
            keyStore.store(os, password.toCharArray());
        }
    }

    /**
     * Checks whether the given certificate has expired
     */
    public static boolean isCertExpired(X509Certificate certificate) {
        // Checks against the current clock. A certificate that is not yet valid also returns true,
        // so "expired" here means outside the validity window.
        try {
            certificate.checkValidity(new Date());
            return false;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return true;
        }
    }

    /**
     * Creates signature of the given message by the given private key
     */
    public static String sign(PrivateKey privateKey, String message) throws GeneralSecurityException {
            // The message is signed as UTF-8 bytes with SHA256withRSA, so the key must be an RSA
            // key; the raw signature is turned into text by ForwarderUtils.encode.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(message.getBytes(StandardCharsets.UTF_8));
            return ForwarderUtils.encode(signature.sign());
    }

    /**
     * Converts DER encoded certificate to PEM format
     */
    public static byte[] certificateToPEM(X509Certificate certificate)
            throws CertificateEncodingException {
        // Each marker gets one newline and no newline follows END_CERT; any line wrapping of the
        // body comes from ForwarderUtils.encode alone.
        String pemCert = BEGIN_CERT + '\n' +
                ForwarderUtils.encode(certificate.getEncoded()) + '\n' +
                END_CERT;
        return pemCert.getBytes(StandardCharsets.UTF_8);
    }

    public static List<X509Certificate> toCertificateChain(String certificateChain)
            throws GeneralSecurityException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // Every certificate found in the text is returned, in the order it appears, which
        // checkChainOrder may later reverse.
        return certificateFactory.
                generateCertificates(new ByteArrayInputStream(certificateChain.getBytes(StandardCharsets.UTF_8)))
                .stream()
                .map(X509Certificate.class::cast)
                .collect(Collectors.toList());
    }

}
