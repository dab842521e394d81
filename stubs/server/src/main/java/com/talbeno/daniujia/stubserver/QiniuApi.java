// Stands in for the app's backend: Qiniu-style uploads (upload token, form upload on "/", file download by key).
package com.talbeno.daniujia.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class QiniuApi {
	private static final String ACCESS_KEY = "dnj";
	private static final String BUCKET = "dnj";
	private static final int BLOCK = 4 * 1024 * 1024;

	private final Store store;
	/**
	 * The secret is random on each start, so a token issued before a restart fails the signature
	 * check, unlike a Qiniu key pair, which stays fixed.
	 */
	private final byte[] secretKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
	/** key -> stored bytes / content type */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> types = new HashMap<String, String>();
	private long reqId;

	public QiniuApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.get("/qiniu/uptoken", this::upToken);
		r.post("/", this::upload);
		r.get("/files/{*key}", this::download);
	}

	// uptoken = accessKey:sign:policy, as the SDK's UpToken.parse expects (policy has scope and deadline)
	private Resp upToken(Req req) throws Exception {
		store.user(req);
		JSONObject policy = new JSONObject(true);
		policy.put("scope", BUCKET);
		policy.put("deadline", System.currentTimeMillis() / 1000 + 3600);
		String encoded = base64(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
		return Resp.ok(new JSONObject().fluentPut("uptoken", ACCESS_KEY + ":" + sign(encoded) + ":" + encoded));
	}

	private String sign(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
		return base64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	private static String base64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	/** Qiniu answers upload errors as {"error": ...} (read by the SDK's ResponseHandler) */
	private Resp error(int status, String error) {
		return Resp.json(status, new JSONObject().fluentPut("error", error)).header("X-Reqid", nextReqId());
	}

	private String nextReqId() {
		return "dnj" + (++reqId);
	}

	// multipart token, key, file (, crc32) -> X-Reqid + {key, hash}
	private Resp upload(Req req) throws Exception {
		Map<String, Multipart.Part> parts = Multipart.parse(req.header("Content-Type"), req.body);
		Multipart.Part token = parts.get("token");
		Multipart.Part file = parts.get("file");
		if (token == null)
			return error(401, "token not specified");
		String[] t = token.text().split(":");
		// Only the access key, signature and deadline are checked; the policy's scope is never
		// compared with a bucket, as Qiniu does.
		if (t.length != 3 || !t[0].equals(ACCESS_KEY) || !sign(t[2]).equals(t[1]))
			return error(401, "bad token");
		JSONObject policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8));
		if (policy.getLongValue("deadline") < System.currentTimeMillis() / 1000)
			return error(401, "expired token");
		if (file == null)
			return error(400, "file is empty");
		if (parts.get("crc32") != null) {
			CRC32 crc = new CRC32();
			crc.update(file.data);
			if (crc.getValue() != Long.parseLong(parts.get("crc32").text()))
				return error(406, "crc32 not match");
		}
		String hash = etag(file.data);
		String key = parts.get("key") != null ? parts.get("key").text() : hash;
		// Files are kept only in memory, and an existing key is silently replaced; Qiniu refuses
		// to overwrite a key with other content when the policy's scope names only the bucket.
		files.put(key, file.data);
		types.put(key, file.contentType);
		JSONObject ret = new JSONObject(true);
		ret.put("key", key);
		ret.put("hash", hash);
		return Resp.ok(ret).header("X-Reqid", nextReqId());
	}

	/** Qiniu etag: sha1 of the data (or of its 4 MB blocks' sha1s), prefixed 0x16 / 0x96 */
	static String etag(byte[] data) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] digest;
		byte prefix;
		if (data.length <= BLOCK) {
			digest = sha1.digest(data);
			prefix = 0x16;
		} else {
			for (int off = 0; off < data.length; off += BLOCK) {
				MessageDigest block = MessageDigest.getInstance("SHA-1");
				block.update(data, off, Math.min(BLOCK, data.length - off));
				sha1.update(block.digest());
			}
			digest = sha1.digest();
			prefix = (byte) 0x96;
		}
		byte[] tag = new byte[digest.length + 1];
		tag[0] = prefix;
		System.arraycopy(digest, 0, tag, 1, digest.length);
		return base64(tag);
	}

	/** pictures the seed data names, as {files}key */
	private static byte[] seedFile(String key) {
		try (InputStream in = QiniuApi.class.getResourceAsStream("/files/" + key)) {
			return in == null || key.contains("..") ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	// GET /files/{key} -> stored bytes
	private Resp download(Req req) {
		String key = req.path("key");
		byte[] data = files.get(key);
		if (data == null)
			data = seedFile(key);
		if (data == null)
			throw new ApiError(404, "文件不存在");
		String type = URLConnection.guessContentTypeFromName(key);
		if (type == null)
			type = types.get(key) != null ? types.get(key) : "application/octet-stream";
		return new Resp(200, type, data);
	}
}
