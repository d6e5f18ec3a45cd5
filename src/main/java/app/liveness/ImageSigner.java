/*
 * Turns a bitmap and its info JSON into a JPEG with a tamper-evident comment segment, then wraps
 * that image in an encrypted packet. buildSignedImage runs first, and its output is the input to
 * buildPacket. Neither method throws: any exception is printed and the method returns null, so
 * callers must check for null.
 */
package app.liveness;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 结果图片的签名与加密打包。
 * 签名图片：JPEG的SOI之后插入一个注释段(0xFFFE)，内容为人脸信息JSON、换行、
 * 对"原JPEG字节+JSON字节"的SHA-256摘要(十六进制)，图片或信息被改动都能发现。
 * 打包：[int Lic长度][Lic][int Key长度][Key][16字节IV][AES/CBC加密的签名图片]。
 */
public final class ImageSigner {

    private ImageSigner() {
    }

    public static byte[] buildSignedImage(Bitmap bitmap, JSONObject info) {
        try {
            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
            // Quality is fixed at 90, and the digest covers exactly these bytes, so re-encoding
            // the image afterwards would no longer match it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream);
            byte[] jpeg = jpegStream.toByteArray();
            byte[] json = info.toString().getBytes(StandardCharsets.UTF_8);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(jpeg);
            digest.update(json);
            // The 32-byte digest becomes 64 lowercase hex characters.
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            // The comment text calls info.toString() again, so the JSON in the segment matches the
            // hashed JSON bytes only while info is not changed in between.
            byte[] comment = (info.toString() + "\n" + hex).getBytes(StandardCharsets.UTF_8);

            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            // Copies the two SOI bytes first, because the new segment has to follow SOI for
            // decoders to still accept the file.
            signed.write(jpeg, 0, 2);
            signed.write(0xFF);
            signed.write(0xFE);
            // The length field counts its own two bytes but not the marker. For example, a
            // 300-byte comment gives 302, written as high byte 0x01 and then low byte 0x2E. The
            // 16-bit field limits the comment to 65533 bytes.
            signed.write((comment.length + 2) >> 8);
            // ByteArrayOutputStream.write keeps only the low 8 bits, so this line writes the low
            // byte.
            signed.write(comment.length + 2);
            signed.write(comment);
            // The rest of the original JPEG, from byte 2 to the end.
            signed.write(jpeg, 2, jpeg.length - 2);
            return signed.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The ASCII bytes of randomKey are used directly as the AES key, so it must be 16, 24 or 32
     * characters long; any other length makes init throw, and the method returns null.
     */
    public static byte[] buildPacket(byte[] signedImage, String licFile, String randomKey) {
        try {
            byte[] key = randomKey.getBytes(StandardCharsets.US_ASCII);
            byte[] iv = new byte[16];
            // A fresh random IV on every call, so packing the same image twice gives different
            // ciphertext. The IV is written in clear so the reader can decrypt.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(packet);
            byte[] lic = licFile.getBytes(StandardCharsets.UTF_8);
            // DataOutputStream writes each length as a 4-byte big-endian int; for example, "LIC"
            // is written as 00 00 00 03 followed by its three bytes.
            out.writeInt(lic.length);
            out.write(lic);
            out.writeInt(key.length);
            out.write(key);
            out.write(iv);
            // PKCS5 padding rounds the ciphertext up to the next multiple of 16 bytes, adding a
            // whole 16-byte block when the image length is already a multiple of 16.
            out.write(cipher.doFinal(signedImage));
            out.flush();
            return packet.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
