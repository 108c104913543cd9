/*
 * Turns a certificate argument into an array of X.509 certificates. When StringUtils.isEmbedded
 * accepts the argument, the argument is itself the certificate text, and each PEM block is parsed
 * into one chain entry in order; otherwise the argument is opened as a file path and one
 * certificate is read from it.
 */
package co.dalnomex.libopenvpn.core;

import co.dalnomex.libopenvpn.StringUtils;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Vector;

/**
 *
 * Load a certificate with an X.509 certificate factory
 *
 */
public class CertificateLoader {
    public static Certificate[] loadCertificates(String filename)
            throws FileNotFoundException, CertificateException {

        CertificateFactory certFact = CertificateFactory.getInstance("X.509");
        Vector<Certificate> certChain = new Vector<Certificate>();

        if (StringUtils.isEmbedded(filename)) {
            String cert = filename;
            String header = "-----BEGIN CERTIFICATE-----";
            int index = cert.indexOf(header);
            do {
                // If no header exists, indexOf gave -1, so parsing starts at position 0 and still
                // yields one certificate.
                index = Math.max(0, index);
                ByteArrayInputStream bais = new ByteArrayInputStream(
                        cert.substring(index).getBytes());
                Certificate clientCert = certFact.generateCertificate(bais);
                certChain.add(clientCert);
                // Searching from index + 1 skips the header just parsed; with headers at 10 and
                // 900 the loop runs twice and stops once indexOf returns -1.
                index = cert.indexOf(header, index + 1);
            } while (index > 0);
            Certificate[] certChainArray = new Certificate[certChain.size()];
            certChain.toArray(certChainArray);
            return certChainArray;
        }

        FileInputStream fis = new FileInputStream(filename);
        // Only one certificate is parsed from the file, even if it holds more.
        return new Certificate[]{certFact.generateCertificate(fis)};
    }
}
