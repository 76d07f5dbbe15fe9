/*
 * Stand-in for the AWS services that the Submit tab uses, for the tests and the start of the app
 * in its host; not AWS's code. Run with the JDK's source launcher:
 *   java stubs/AwsStub.java keys  DIR             makes DIR/server.p12, a certificate for the AWS
 *                                                  hosts signed by a local CA, and DIR/truststore.p12
 *                                                  holding that CA, unless they exist
 *   java stubs/AwsStub.java serve DIR PORT BUCKET  listens on 127.0.0.1:PORT
 * The AWS SDK reaches it as its HTTPS proxy (https.proxyHost/https.proxyPort and the trust store,
 * set as JVM settings): it answers CONNECT, ends TLS with that certificate and reads the requests.
 * Cognito Identity is a plain stand-in: GetId and GetCredentialsForIdentity give a new identity
 * and temporary keys. S3 is a small working replacement: BUCKET exists, a HEAD on it gives its
 * region, PutObject stores the decoded body under DIR/s3/BUCKET/KEY and answers its MD5 as ETag;
 * any other bucket or request gets an S3 error answer.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import javax.net.ssl.*;

public class AwsStub {
    static final String PASSWORD = "changeit";
    static final String HOSTS = "dns:cognito-identity.us-east-1.amazonaws.com,dns:s3.amazonaws.com,"
            + "dns:*.s3.amazonaws.com,dns:*.s3-us-west-1.amazonaws.com,dns:*.s3.us-east-1.amazonaws.com";

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[1]);
        if (args[0].equals("keys")) {
            keys(dir);
            return;
        }
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            store.load(in, PASSWORD.toCharArray());
        }
        keys.init(store, PASSWORD.toCharArray());
        tls.init(keys.getKeyManagers(), null, null);
        Files.createDirectories(dir.resolve("s3").resolve(args[3]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[2]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> tunnel(socket, tls, dir.resolve("s3"))).start();
            }
        }
    }

    static void keytool(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storepass", PASSWORD, "-noprompt"));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool " + args[0] + ": " + output);
    }

    static void keys(Path dir) throws Exception {
        if (Files.exists(dir.resolve("truststore.p12"))) return;
        Files.createDirectories(dir);
        keytool(dir, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=AwsStub CA", "-ext", "bc:c",
                "-validity", "3650", "-keystore", "ca.p12");
        keytool(dir, "-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.crt");
        keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=amazonaws.com",
                "-validity", "3650", "-keystore", "server.p12");
        keytool(dir, "-certreq", "-alias", "server", "-keystore", "server.p12", "-file", "server.csr");
        keytool(dir, "-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "server.csr", "-outfile",
                "server.crt", "-ext", "SAN=" + HOSTS, "-validity", "3650");
        keytool(dir, "-importcert", "-alias", "ca", "-keystore", "server.p12", "-file", "ca.crt");
        keytool(dir, "-importcert", "-alias", "server", "-keystore", "server.p12", "-file", "server.crt");
        keytool(dir, "-importcert", "-alias", "ca", "-keystore", "truststore.p12", "-file", "ca.crt");
    }

    /** Answers CONNECT, then serves the requests that come through TLS on that connection. */
    static void tunnel(Socket socket, SSLContext tls, Path s3) {
        try (socket) {
            InputStream raw = socket.getInputStream();
            String connect = line(raw);
            while (!line(raw).isEmpty()) { }
            OutputStream rawOut = socket.getOutputStream();
            if (!connect.startsWith("CONNECT ")) {
                rawOut.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            rawOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            rawOut.flush();
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
            ssl.setUseClientMode(false);
            InputStream in = new BufferedInputStream(ssl.getInputStream());
            OutputStream out = ssl.getOutputStream();
            for (String request = line(in); !request.isEmpty(); request = line(in)) {
                Map<String, String> headers = new HashMap<>();
                for (String header = line(in); !header.isEmpty(); header = line(in)) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
                    out.flush();
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] parts = request.split(" ");
                answer(out, parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8), headers, body, s3);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("AwsStub: " + e);
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    static void answer(OutputStream out, String method, String path, Map<String, String> headers, byte[] body, Path s3)
            throws IOException {
        String target = headers.getOrDefault("x-amz-target", "");
        String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
        // GetId ignores the request body and always gives a new identity, unlike Cognito, which
        // rejects an unknown identity pool.
        if (target.endsWith(".GetId")) {
            json(out, "{\"IdentityId\":\"us-east-1:" + UUID.randomUUID() + "\"}");
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            // Keys are made for whatever IdentityId the body names, with no check that GetId
            // issued it, unlike Cognito, which answers an unknown identity with an error.
            String identity = new String(body, StandardCharsets.UTF_8).replaceAll(".*\"IdentityId\"\\s*:\\s*\"([^\"]*)\".*", "$1");
            json(out, "{\"IdentityId\":\"" + identity + "\",\"Credentials\":{\"AccessKeyId\":\"ASIA" + token(16)
                    + "\",\"SecretKey\":\"" + token(40) + "\",\"SessionToken\":\"" + token(64) + "\",\"Expiration\":"
                    + (System.currentTimeMillis() / 1000 + 3600) + "}}");
        } else if (host.contains(".s3")) {
            String bucket = host.substring(0, host.indexOf(".s3"));
            Path folder = s3.resolve(bucket).normalize();
            if (!folder.startsWith(s3) || !Files.isDirectory(folder)) {
                error(out, 404, "NoSuchBucket", "The specified bucket does not exist", method);
            } else if (method.equals("HEAD")) {
                // Every existing bucket reports us-east-1, whereas S3 reports the region the
                // bucket lives in.
                respond(out, 200, "x-amz-bucket-region: us-east-1\r\n", new byte[0]);
            } else if (method.equals("PUT") && path.length() > 1) {
                byte[] data = headers.getOrDefault("content-encoding", "").contains("aws-chunked")
                        || headers.containsKey("x-amz-decoded-content-length") ? decodeChunks(body) : body;
                Path object = folder.resolve(path.substring(1)).normalize();
                if (!object.startsWith(folder)) {
                    error(out, 400, "InvalidArgument", "Invalid key", method);
                    return;
                }
                Files.createDirectories(object.getParent());
                Files.write(object, data);
                respond(out, 200, "ETag: \"" + md5(data) + "\"\r\n", new byte[0]);
            } else {
                // Only HEAD and PUT on a key are served; GET, DELETE and other S3 operations get
                // 501 here.
                error(out, 501, "NotImplemented", "The stand-in does not implement " + method + " " + path, method);
            }
        } else {
            error(out, 400, "UnknownService", "No service at " + host, method);
        }
    }

    /** The aws-chunked framing: "<hex size>;chunk-signature=...\r\n<data>\r\n", ending with size 0. */
    static byte[] decodeChunks(byte[] body) throws IOException {
        InputStream in = new ByteArrayInputStream(body);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
            data.write(in.readNBytes(size));
        }
        return data.toByteArray();
    }

    static String md5(byte[] data) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }

    static void json(OutputStream out, String json) throws IOException {
        respond(out, 200, "Content-Type: application/x-amz-json-1.1\r\n", json.getBytes(StandardCharsets.UTF_8));
    }

    static void error(OutputStream out, int status, String code, String message, String method) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + token(16) + "</RequestId></Error>";
        respond(out, status, "Content-Type: application/xml\r\n",
                method.equals("HEAD") ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
    }

    static void respond(OutputStream out, int status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\n" + headers
                + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
