package de.ixveza.platform.analytics.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serializes the {@link UsageEventCache} to disk and reads it back as encrypted file.
 */
public class UsageDataSerializer {
    
    private static final Log log = LogFactory.getLog(UsageDataSerializer.class);
    private static final String CIPHER_KEY_TYPE = "AES";
    private static final String CIPHER_TYPE = "AES/ECB/PKCS5Padding";
    
    private SecretKeySpec secretKey;
    private Cipher encryptionCipher;
    private Cipher decryptionCipher;
    private File localFilestore;
    
    public UsageDataSerializer(File localFilestore) {
        this.localFilestore = localFilestore;
    }
    
    /**
     * Uses the {@link ObjectOutputStream} provided by {@link #createObjectOutputStream(OutputStream)} to serialize the given
     * {@link UsageEventCache} and writes it encrypted to {@link #localFilestore}.
     * 
     * @param toSerialize
     *            The object to serialize.
     */
    public synchronized void writeToDisk(UsageEventCache toSerialize) {
        try {
            File localFilestore = localFilestore(true);
            try (FileOutputStream fos = new FileOutputStream(localFilestore)) {
                try (CipherOutputStream encStream = new CipherOutputStream(fos, getEncryptionCipher())) {
                    try (ObjectOutputStream oos = createObjectOutputStream(encStream)) {
                        oos.writeObject(toSerialize);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Could not write usage event cache to filesystem.", e);
        }
    }
    
    /**
     * @param stream
     *            The encrypting {@link CipherOutputStream} the objects are written to.
     * @return The {@link ObjectOutputStream} to be used.
     */
    protected ObjectOutputStream createObjectOutputStream(OutputStream stream) throws IOException {
        return new ObjectOutputStream(stream);
    }
    
    /**
     * Reads the {@link UsageEventCache} from disk, if a previous event cache is available. The previous instance is deleted
     * after it is being read from disk, unless it is empty.
     * 
     * @return An instance of {@link UsageEventCache} or <code>NULL</code> if none exists or it could not be read.
     */
    public synchronized UsageEventCache readFromDisk() {
        UsageEventCache loaded = null;
        File localFilestore = null;
        try {
            localFilestore = localFilestore(false);
            if (!localFilestore.exists()) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(localFilestore)) {
                try (CipherInputStream decStream = new CipherInputStream(fis, getDecryptionCipher())) {
                    try (ObjectInputStream ois = createObjectInputStream(decStream)) {
                        loaded = (UsageEventCache) ois.readObject();
                    }
                }
            }
        } catch (Exception e) {
            log.error("Could not read persistent usage event cache from filesystem.", e);
            return null;
        }
        if (loaded != null && !loaded.isEmpty()) {
            localFilestore.delete();
        }
        return loaded;
    }
    
    /**
     * Creates the {@link ObjectInputStream} used to read the cache from the decrypting stream.
     */
    protected ObjectInputStream createObjectInputStream(InputStream stream) throws IOException {
        return new ObjectInputStream(stream);
    }
    
    /**
     * @param create
     *            When <code>TRUE</code>, a new file will be created if {@link #localFilestore} did not point to an existing
     *            file.
     * @return The newly created or an existing file.
     * @throws IOException
     *             When the file could not be created.
     */
    private File localFilestore(boolean create) throws IOException {
        if (!this.localFilestore.exists() && create) {
            this.localFilestore.createNewFile();
        }
        return this.localFilestore;
    }
    
    private Cipher getEncryptionCipher() throws Exception {
        if (this.encryptionCipher == null) {
            this.encryptionCipher = getCipher(Cipher.ENCRYPT_MODE);
        }
        return this.encryptionCipher;
    }
    
    private Cipher getDecryptionCipher() throws Exception {
        if (this.decryptionCipher == null) {
            this.decryptionCipher = getCipher(Cipher.DECRYPT_MODE);
        }
        return this.decryptionCipher;
    }
    
    private Cipher getCipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
        cipher.init(mode, getSecretKey());
        return cipher;
    }
    
    private SecretKey getSecretKey() throws UnsupportedEncodingException {
        if (this.secretKey == null) {
            String key = "REPLACE_WITH_KEY";
            this.secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8.name()), CIPHER_KEY_TYPE);
        }
        return this.secretKey;
    }
}
