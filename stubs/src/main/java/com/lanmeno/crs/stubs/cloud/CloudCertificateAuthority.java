/*
 * Acts as a self-signed RSA certificate authority. The constructor makes a 2048-bit key pair and a
 * ten-year CA certificate. Each certificate goes through builder and sign, so it gets a random
 * serial of up to 64 bits, a start one minute in the past and a SHA256withRSA signature from the
 * CA key. Later certificates name the CA as issuer. signRequest issues only when both the
 * request's own signature and the signature over the secret verify with the request's key. verify
 * accepts only currently valid certificates signed by this instance's key.
 */
package com.lanmeno.crs.stubs.cloud;

// Part of the replacement for the cloud host ("IC host"), which cannot be had here: its own test
// certificate authority, created anew at every start.

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

class CloudCertificateAuthority {

    static final String TRUSTSTORE_PASSWORD = "changeit";

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;

    CloudCertificateAuthority() throws Exception {
        caKeys = generateKeyPair();
        X500Name caName = new X500Name("CN=Cloud Host Test CA");
        X509v3CertificateBuilder builder = builder(caName, caName, caKeys.getPublic(), Duration.ofDays(3650));
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCertificate = sign(builder);
    }

    X509Certificate getCaCertificate() {
        return caCertificate;
    }

    KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A TLS server certificate for the given common name, valid for the given DNS names and IP
     * addresses.
     */
    X509Certificate issueServerCertificate(String commonName, PublicKey key, GeneralName... alternativeNames) throws Exception {
        X509v3CertificateBuilder builder = builder(caName(), new X500Name("CN=" + commonName), key, Duration.ofDays(365));
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(alternativeNames));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        return sign(builder);
    }

    /**
     * Signs a certificate request whose key also signed the secret: the subject comes from the
     * request, the alternative names from the request plus its common name. Returns null when a
     * signature does not match.
     */
    X509Certificate signRequest(String csrPem, String secret, String secretSignature, Duration validity) throws Exception {
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        if (csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            return null;
        }
        PublicKey key = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(secret.getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.getDecoder().decode(secretSignature))) {
            return null;
        }
        List<GeneralName> names = new ArrayList<>();
        names.add(new GeneralName(GeneralName.dNSName,
                IETFUtils.valueToString(csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue())));
        for (Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            for (ASN1Encodable value : attribute.getAttrValues()) {
                GeneralNames requested = GeneralNames.fromExtensions(Extensions.getInstance(value), Extension.subjectAlternativeName);
                if (requested != null) {
                    names.addAll(List.of(requested.getNames()));
                }
            }
        }
        X509v3CertificateBuilder builder = builder(caName(), csr.getSubject(), key, validity);
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        return sign(builder);
    }

    /**
     * Whether this authority signed the PEM certificate and it is valid now.
     */
    boolean verify(String certificatePem) {
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.UTF_8)));
            certificate.verify(caKeys.getPublic());
            certificate.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String toPem(X509Certificate... certificates) throws IOException {
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            for (X509Certificate certificate : certificates) {
                writer.writeObject(certificate);
            }
        }
        return pem.toString();
    }

    /**
     * Writes the CA certificate as ca.pem and as the JKS trust store ca-truststore.jks.
     */
    Path writeTrustFiles(Path dir) throws Exception {
        Files.writeString(dir.resolve("ca.pem"), toPem(caCertificate));
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("cloud-host-ca", caCertificate);
        Path trustStoreFile = dir.resolve("ca-truststore.jks");
        try (OutputStream out = Files.newOutputStream(trustStoreFile)) {
            trustStore.store(out, TRUSTSTORE_PASSWORD.toCharArray());
        }
        return trustStoreFile;
    }

    private X500Name caName() {
        return X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded());
    }

    private X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey key, Duration validity) {
        Instant now = Instant.now();
        return new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random), Date.from(now.minusSeconds(60)),
                Date.from(now.plus(validity)), subject, key);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        PrivateKey caKey = caKeys.getPrivate();
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }
}
