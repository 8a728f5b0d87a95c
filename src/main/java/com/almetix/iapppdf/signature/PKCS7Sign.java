/*
 * Wraps a signature value computed outside this class into an encoded CMS SignedData. The
 * constructor fixes the chain, digest and provider, and setExternalDigest supplies the signature,
 * content and key algorithm. getEncodedPKCS7 then hands these to Bouncy Castle's generator through
 * a ContentSigner that only returns the stored value, so it must be called after
 * setExternalDigest.
 */
package com.almetix.iapppdf.signature;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Builds a PKCS#7 (CMS) SignedData around a signature made elsewhere (a key store, a token or a
 * server): the signer is the first certificate of the chain, the signature is taken over the
 * content directly (no signed attributes). With data the content is enclosed, without it the
 * SignedData is detached.
 */
public class PKCS7Sign {

    private final Certificate[] chain;
    private final String hashAlgorithm;
    private final String provider;
    /**
     * Set only by setExternalDigest; until then these fields stay null.
     */
    private byte[] externalSignature;
    private byte[] content;
    private String encryptionAlgorithm;

    /**
     * @param hashAlgorithm digest name as in "SHA1", "SHA256", "SM3"
     * @param provider      security provider of the digest, e.g. "BC"
     */
    public PKCS7Sign(Certificate[] chain, String hashAlgorithm, String provider) {
        this.chain = chain;
        this.hashAlgorithm = hashAlgorithm;
        this.provider = provider;
    }

    /**
     * @param signature           signature value made with the key of chain[0]
     * @param data                the signed content, enclosed in the SignedData; null for detached
     * @param encryptionAlgorithm "RSA" or "SM2"
     */
    public void setExternalDigest(byte[] signature, byte[] data, String encryptionAlgorithm) {
        this.externalSignature = signature;
        this.content = data;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public byte[] getEncodedPKCS7() {
        try {
            // The name is built as, e.g., "SHA256withRSA" or "SM3withSM2", so the two strings must
            // form a name the finder knows.
            final AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(hashAlgorithm + "with" + encryptionAlgorithm);
            ContentSigner signer = new ContentSigner() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return sigAlg;
                }

                @Override
                public OutputStream getOutputStream() {
                    // The generator writes the bytes it would sign into this stream; they are
                    // discarded because the signature already exists.
                    return new ByteArrayOutputStream();
                }

                @Override
                public byte[] getSignature() {
                    return externalSignature;
                }
            };
            // The generator needs a digest calculator provider for hashAlgorithm, taken from the
            // named provider.
            JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build());
            // Direct signature means there are no signed attributes, so the external signature
            // must be over the content bytes themselves, or, when detached, over the data the
            // caller signed.
            builder.setDirectSignature(true);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // chain[0] must be an X509Certificate; it identifies the signer, and the whole chain
            // is added to the certificate set.
            generator.addSignerInfoGenerator(builder.build(signer, (X509Certificate) chain[0]));
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            CMSTypedData typedData = content == null ? new CMSAbsentContent() : new CMSProcessableByteArray(content);
            // Encapsulates the content only when there is some, and CMSAbsentContent makes the
            // result detached; every checked failure becomes an IllegalStateException, so callers
            // face no checked exceptions.
            return generator.generate(typedData, content != null).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (OperatorCreationException e) {
            throw new IllegalStateException(e);
        } catch (CMSException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
