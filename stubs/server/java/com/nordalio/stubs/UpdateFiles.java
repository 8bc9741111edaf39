package com.nordalio.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the cloud server stand-in's firmware update files, in the format Ugi.firmwareUpdate reads:
 * a preamble line with the encoding, the scheme (1), the body's length and its MD5, then the body,
 * plain (encoding 1) or as hex of AES/CBC with Ugi's key and IV (encoding 2).
 * UpdateFiles FOLDER NAME ENCODING [HARDWARE] writes FOLDER/NAME for an update named as the reader
 * stand-in expects (fw-MAJOR.MINOR.BUILD-YYYY-MM-DD.ugif).
 */
public class UpdateFiles {
	private static final byte[] KEY = new byte[16];
	private static final byte[] IV = new byte[16];

	/** The body of an update: the line the reader checks, then a made-up image. */
	public static String body(String name, int hardware) throws GeneralSecurityException {
		String version = name.replaceAll("^fw-([0-9.]+)-.*$", "$1");
		StringBuilder sb = new StringBuilder("firmware " + version + " hardware " + hardware + " protocol 24\n");
		byte[] block = name.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < 32; i++) {
			block = MessageDigest.getInstance("SHA-256").digest(block);
			sb.append(hex(block, 0, 16)).append('\n');
		}
		return sb.toString();
	}

	public static byte[] file(String body, int encoding) throws GeneralSecurityException {
		byte[] plain = body.getBytes(StandardCharsets.US_ASCII);
		String encoded = body;
		if (encoding == 2) {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			byte[] secret = cipher.doFinal(plain);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < secret.length; i += 32) {
				sb.append(hex(secret, i, Math.min(32, secret.length - i))).append('\n');
			}
			encoded = sb.toString();
		}
		String md5 = hex(MessageDigest.getInstance("MD5").digest(plain), 0, 16);
		return ("UGrokIt.e" + encoding + ".f1." + plain.length + "." + md5 + "\n" + encoded).getBytes(StandardCharsets.US_ASCII);
	}

	private static String hex(byte[] bytes, int from, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + count; i++) {
			sb.append(String.format("%02x", bytes[i]));
		}
		return sb.toString();
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		int hardware = args.length > 3 ? Integer.parseInt(args[3]) : 5;
		Files.write(new File(args[0], args[1]).toPath(), file(body(args[1], hardware), Integer.parseInt(args[2])));
	}
}
