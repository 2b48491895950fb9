/*
 * 替身（stub）：代替六家银行的支付网关（服务器）。
 * 只监听本机回环地址：一个 HTTP 端口服务六家银行（每家一个路径），一个 TCP 端口服务建行新疆分行的 socket 退款。
 * 订单只保存在内存中：新订单为未支付，只有测试在本进程内调用 markPaid 才能把订单置为已支付。
 * 应答按各处理器读取的格式给出，并按各银行的方式签名或加密；密钥见同目录的 gateway-keys.json。
 * 只使用 JDK、org.json 与 BouncyCastle，不使用本项目的类。
 * 启动：mvn -B -q compile exec:java -Dexec.mainClass=bankgateway.BankGatewayStub
 */
package bankgateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BankGatewayStub {

    public static final int HTTP_PORT = 38080;
    public static final int SOCKET_PORT = 38081;

    private static final String NO_ORDER = "订单不存在";
    private static final String NOT_PAID = "订单未支付";
    private static final String OVER_AMOUNT = "退款金额超过可退金额";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * 订单，status 为 NOTPAY、PAID 或 CLOSED
     */
    private static final class Order {
        private final String bank;
        private final String merchantNo;
        private final String orderNo;
        private final int amount;
        private final String transactionId;
        private final List<Refund> refunds = new ArrayList<>();
        private String status = "NOTPAY";
        private String paidTime;

        private Order(String bank, String merchantNo, String orderNo, int amount, String transactionId) {
            this.bank = bank;
            this.merchantNo = merchantNo;
            this.orderNo = orderNo;
            this.amount = amount;
            this.transactionId = transactionId;
        }

        private boolean paid() {
            return "PAID".equals(status);
        }

        private int refunded() {
            return refunds.stream().mapToInt(Refund::amount).sum();
        }
    }

    /**
     * 退款：商户退款单号、银行退款单号、金额（分）、时间
     */
    private record Refund(String refundNo, String refundId, int amount, String time) {
    }

    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    /**
     * 安徽农商银行已签发的批次号：商户号_终端号 -> 批次号
     */
    private final Map<String, String> batchNos = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final JSONObject secrets;
    private final PrivateKey rsaBankPrivate;
    private final PublicKey rsaMerchantPublic;
    private final AsymmetricKeyParameter sm2BankPrivate;
    private final AsymmetricKeyParameter sm2MerchantPublic;
    private final HttpServer httpServer;
    private final ServerSocket socketServer;

    private BankGatewayStub(JSONObject keys, int httpPort, int socketPort) throws Exception {
        Base64.Decoder base64 = Base64.getDecoder();
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        secrets = keys.getJSONObject("secrets");
        rsaBankPrivate = rsa.generatePrivate(new PKCS8EncodedKeySpec(base64.decode(keys.getString("rsaBankPrivate"))));
        rsaMerchantPublic = rsa.generatePublic(new X509EncodedKeySpec(base64.decode(keys.getString("rsaMerchantPublic"))));
        sm2BankPrivate = PrivateKeyFactory.createKey(base64.decode(keys.getString("sm2BankPrivate")));
        sm2MerchantPublic = PublicKeyFactory.createKey(base64.decode(keys.getString("sm2MerchantPublic")));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
        socketServer = new ServerSocket(socketPort, 50, loopback);
        Thread socketThread = new Thread(this::serveSocket, "xjccb-socket");
        socketThread.setDaemon(true);
        socketThread.start();
    }

    /**
     * 启动网关替身，密钥文件由系统属性 gateway.keys 指定（默认 stubs/bankgateway/gateway-keys.json）
     */
    public static BankGatewayStub start(int httpPort, int socketPort) throws Exception {
        Path keys = Path.of(System.getProperty("gateway.keys", "stubs/bankgateway/gateway-keys.json"));
        return new BankGatewayStub(new JSONObject(Files.readString(keys)), httpPort, socketPort);
    }

    public static void main(String[] args) throws Exception {
        start(HTTP_PORT, SOCKET_PORT);
        System.out.println("银行网关替身已启动：HTTP 127.0.0.1:" + HTTP_PORT + "，socket 127.0.0.1:" + SOCKET_PORT);
    }

    public void stop() throws Exception {
        httpServer.stop(0);
        socketServer.close();
    }

    /**
     * 将订单置为已支付（仅供本进程内的测试调用）
     */
    public synchronized void markPaid(String orderNo) {
        Order order = orders.get(orderNo);
        if (order == null) {
            throw new IllegalArgumentException(NO_ORDER + ": " + orderNo);
        }
        order.status = "PAID";
        order.paidTime = now();
    }

    // ==================== 通信 ==================== //

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        int status = 200;
        String answer;
        try {
            answer = answer(exchange, exchange.getRequestURI().getPath(), body);
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(HttpExchange exchange, String path, String body) throws Exception {
        if (path.startsWith("/abc")) {
            return abc(exchange.getRequestHeaders(), body);
        } else if (path.startsWith("/xjccb")) {
            return xjccb(exchange.getRequestURI().getRawQuery());
        } else if (path.startsWith("/hbbk")) {
            return hbbk(body, exchange.getRequestHeaders().getFirst("Host"));
        } else if (path.startsWith("/psbc/payment/")) {
            return psbc(body);
        } else if (path.startsWith("/anrcb/")) {
            return anrcb(path.substring("/anrcb".length()), new JSONObject(body));
        } else if (path.startsWith("/hnrcb/")) {
            return hnrcb(path.substring("/hnrcb".length()), new JSONObject(body));
        } else if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")
                && body.startsWith("requestXml=")) {
            return xjccbRefund(URLDecoder.decode(body.substring("requestXml=".length()), UTF_8));
        }
        throw new IllegalArgumentException("未知的请求路径: " + path);
    }

    private void serveSocket() {
        while (!socketServer.isClosed()) {
            try (Socket socket = socketServer.accept();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                 Writer writer = new OutputStreamWriter(socket.getOutputStream(), UTF_8)) {
                StringBuilder request = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    request.append(line);
                    if (line.contains("</TX>")) {
                        break;
                    }
                }
                writer.write(xjccbRefund(request.toString()));
                writer.flush();
            } catch (Exception e) {
                if (!socketServer.isClosed()) {
                    System.err.println("socket 请求处理失败: " + e);
                }
            }
        }
    }

    // ==================== 中国农业银行 ==================== //

    /**
     * JSON 报文，请求头 sign 为 MD5(明文报文&md5Key)；请求头带 rsaEncId 时报文以银行公钥加密，应答以商户公钥加密。
     * 应答的 sign 字段为按键名排序的 key=value&...&key=md5Key 的 MD5
     */
    private String abc(Headers headers, String body) throws Exception {
        boolean encrypted = headers.getFirst("rsaEncId") != null;
        String plain = encrypted ? new String(rsaDecrypt(Base64.getDecoder().decode(body)), UTF_8) : body;
        JSONObject request = new JSONObject(plain);
        String mid = request.optString("mid");
        JSONObject res = new JSONObject().put("mid", mid);
        if (!md5Upper(plain + "&" + secrets.optString(mid)).equals(headers.getFirst("sign"))) {
            res.put("respCode", "99").put("respMsg", "签名错误");
        } else if ("F".equals(request.optString("tranType"))) {
            Order order = create("ABC", mid, request.optString("merTradeNo"), request.optInt("txnAmt"));
            if (order == null) {
                res.put("respCode", "01").put("respMsg", "订单号重复");
            } else {
                res.put("respCode", "00").put("respMsg", "生成动态聚合码成功").put("merTradeNo", order.orderNo)
                        .put("txnAmt", order.amount).put("scanCode", "abcpay://" + mid + "/" + order.orderNo);
            }
        } else if ("G".equals(request.optString("tranType"))) {
            Order order = orders.get(request.optString("merTradeNo"));
            if (order == null || !order.paid()) {
                res.put("respCode", "01").put("respMsg", order == null ? NO_ORDER : NOT_PAID);
            } else {
                res.put("respCode", "00").put("merTradeNo", order.orderNo).put("transNo", order.transactionId)
                        .put("txnAmt", order.amount).put("bankDate", order.paidTime.substring(0, 8))
                        .put("bankTime", order.paidTime.substring(8));
            }
        } else if ("R".equals(request.optString("tranType"))) {
            Order order = orders.get(request.optString("vfTradeNo"));
            String reason = refuse(order, request.optInt("txnAmt"));
            if (reason != null) {
                res.put("respCode", "03").put("respMsg", reason);
            } else {
                Refund refund = refund(order, request.optString("merTradeNo"), request.optInt("txnAmt"));
                res.put("respCode", "00").put("merTradeNo", refund.refundNo()).put("vfTradeNo", order.orderNo)
                        .put("transNo", refund.refundId()).put("txnAmt", refund.amount());
            }
        } else {
            res.put("respCode", "98").put("respMsg", "不支持的交易类型");
        }
        res.put("sign", md5Upper(signText(res) + "&key=" + secrets.optString(mid)));
        if (!encrypted) {
            return res.toString();
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsaMerchantPublic);
        return Base64.getEncoder().encodeToString(cipher.doFinal(res.toString().getBytes(UTF_8)));
    }

    // ==================== 中国建设银行新疆分行 ==================== //

    /**
     * 扫码收款(PAY100)与查询(PAY101)：商户信息在 URL 中明文给出，ccbParam 为银行公钥分段加密的参数
     */
    private String xjccb(String rawQuery) throws Exception {
        Map<String, String> merchant = pairs(rawQuery);
        Map<String, String> params = pairs(new String(rsaDecrypt(Base64.getUrlDecoder().decode(merchant.get("ccbParam"))), UTF_8));
        JSONObject res = new JSONObject().put("ORDERID", params.get("ORDERID")).put("ERRMSG", "");
        Order order = orders.get(params.get("ORDERID"));
        if (!params.get("MERCHANTID").equals(merchant.get("MERCHANTID"))) {
            res.put("RESULT", "N").put("ERRMSG", "商户信息不一致");
        } else if ("PAY100".equals(params.get("TXCODE"))) {
            int amount = fen(params.get("AMOUNT"));
            order = create("XJ_CCB", params.get("MERCHANTID"), params.get("ORDERID"), amount);
            if (order == null) {
                res.put("RESULT", "N").put("ERRMSG", "订单号重复");
            } else {
                // 付款码前两位：10-15 为微信，25-30 为支付宝，其余为建行
                int prefix = Integer.parseInt(params.get("QRCODE").substring(0, 2));
                String qrCodeType = prefix >= 10 && prefix <= 15 ? "1" : prefix >= 25 && prefix <= 30 ? "2" : "3";
                res.put("RESULT", "U").put("TRACEID", order.transactionId).put("AMOUNT", yuan(amount)).put("QRCODETYPE", qrCodeType);
            }
        } else if ("PAY101".equals(params.get("TXCODE")) && order != null) {
            res.put("RESULT", order.paid() ? "Y" : "NOTPAY".equals(order.status) ? "U" : "N")
                    .put("TRACEID", order.transactionId).put("AMOUNT", yuan(order.amount));
        } else {
            res.put("RESULT", "N").put("ERRMSG", order == null ? NO_ORDER : "不支持的交易码");
        }
        return res.toString();
    }

    /**
     * 退款(5W1004)：socket 上的 TX 报文，或 HTTP 表单参数 requestXml 中的 TX 报文；应答 TX_INFO 的 AMOUNT 为退款金额（元）
     */
    private synchronized String xjccbRefund(String xml) {
        JSONObject tx = XML.toJSONObject(xml, XMLParserConfiguration.KEEP_STRINGS).getJSONObject("TX");
        JSONObject info = tx.optJSONObject("TX_INFO", new JSONObject());
        Order order = orders.get(info.optString("ORDER"));
        int amount = fen(info.optString("MONEY", "0"));
        String reason = "5W1004".equals(tx.optString("TX_CODE")) ? refuse(order, amount) : "不支持的交易码";
        JSONObject res = new JSONObject().put("REQUEST_SN", tx.optString("REQUEST_SN")).put("CUST_ID", tx.optString("CUST_ID"))
                .put("TX_CODE", tx.optString("TX_CODE")).put("LANGUAGE", "CN");
        if (reason != null) {
            res.put("RETURN_CODE", "YBLA10001").put("RETURN_MSG", reason);
        } else {
            Refund refund = refund(order, tx.optString("REQUEST_SN"), amount);
            res.put("RETURN_CODE", "000000").put("RETURN_MSG", "退款成功").put("TX_INFO", new JSONObject()
                    .put("ORDER_NUM", order.orderNo).put("PAY_AMOUNT", yuan(order.amount)).put("AMOUNT", yuan(refund.amount())));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + XML.toString(res, "TX") + "\n";
    }

    // ==================== 河北银行 ==================== //

    /**
     * xml 报文，RSA_1_256 签名：请求以商户公钥验签，应答以平台私钥签名
     */
    private String hbbk(String body, String host) throws Exception {
        JSONObject request = XML.toJSONObject(body, XMLParserConfiguration.KEEP_STRINGS).getJSONObject("xml");
        String orderNo = request.optString("out_trade_no");
        Order order = orders.get(orderNo);
        JSONObject res = new JSONObject().put("version", "2.0").put("charset", "UTF-8").put("sign_type", "RSA_1_256")
                .put("mch_id", request.optString("mch_id")).put("nonce_str", id("N")).put("status", "0").put("result_code", "0");
        if (!rsaVerifyMerchant(signText(request), request.optString("sign"))) {
            res.put("status", "1").put("message", "签名错误");
        } else if ("unified.trade.native".equals(request.optString("service"))) {
            order = create("HBBK", request.optString("mch_id"), orderNo, request.optInt("total_fee"));
            if (order == null) {
                res.put("result_code", "1").put("err_msg", "订单号重复");
            } else {
                String codeUrl = "hbbkpay://" + order.merchantNo + "/" + orderNo;
                res.put("out_trade_no", orderNo).put("code_url", codeUrl).put("code_img_url", "http://" + host + "/hbbk/qr/" + orderNo);
            }
        } else if (order == null) {
            res.put("result_code", "1").put("err_msg", NO_ORDER).put("message", NO_ORDER);
        } else if ("unified.trade.query".equals(request.optString("service"))) {
            String state = order.paid() ? order.refunds.isEmpty() ? "SUCCESS" : "REFUND" : "NOTPAY".equals(order.status) ? "NOTPAY" : "CLOSED";
            res.put("out_trade_no", orderNo).put("transaction_id", order.transactionId).put("total_fee", order.amount)
                    .put("trade_state", state).put("time_end", order.paid() ? order.paidTime : null);
        } else if ("unified.trade.refund".equals(request.optString("service"))) {
            String reason = refuse(order, request.optInt("refund_fee"));
            if (reason != null) {
                res.put("result_code", "1").put("err_msg", reason).put("message", reason);
            } else {
                Refund refund = refund(order, request.optString("out_refund_no"), request.optInt("refund_fee"));
                res.put("out_trade_no", orderNo).put("transaction_id", order.transactionId).put("out_refund_no", refund.refundNo())
                        .put("refund_id", refund.refundId()).put("refund_fee", refund.amount());
            }
        } else if ("unified.trade.refundquery".equals(request.optString("service"))) {
            List<Refund> refunds = order.refunds.stream()
                    .filter(r -> request.optString("refund_id").isEmpty() || r.refundId().equals(request.optString("refund_id"))).toList();
            res.put("out_trade_no", orderNo).put("transaction_id", order.transactionId).put("refund_count", refunds.size());
            for (int i = 0; i < refunds.size(); i++) {
                res.put("out_refund_no_" + i, refunds.get(i).refundNo()).put("refund_id_" + i, refunds.get(i).refundId())
                        .put("refund_fee_" + i, refunds.get(i).amount()).put("refund_time_" + i, refunds.get(i).time())
                        .put("refund_status_" + i, "SUCCESS");
            }
            if (refunds.isEmpty()) {
                res.put("result_code", "1").put("err_msg", "退款不存在");
            }
        } else {
            res.put("result_code", "1").put("err_msg", "不支持的接口");
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(rsaBankPrivate);
        signature.update(signText(res).getBytes(UTF_8));
        res.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
        return XML.toString(res, "xml");
    }

    // ==================== 中国邮储银行 ==================== //

    /**
     * “签名|+|密文”：密文为 Base64(SM2加密(Base64(JSON)))，签名为对密文的 SM2 签名（十六进制）。
     * 请求以银行私钥解密、商户公钥验签；应答以商户公钥加密、银行私钥签名
     */
    private String psbc(String body) throws Exception {
        int idx = body.indexOf("|+|");
        String cipherText = body.substring(idx + 3);
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, sm2MerchantPublic);
        byte[] cipherBytes = cipherText.getBytes(UTF_8);
        verifier.update(cipherBytes, 0, cipherBytes.length);
        boolean verified = verifier.verifySignature(HexFormat.of().parseHex(body.substring(0, idx)));
        JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(
                sm2(false, sm2BankPrivate, Base64.getDecoder().decode(cipherText))), UTF_8));
        JSONObject head = request.getJSONObject("head");
        JSONObject req = request.getJSONObject("body");
        JSONObject res = new JSONObject();
        String trancode = head.optString("trancode");
        Order order = orders.get(req.optString("orderNo"));
        String code = "000000";
        String message = "交易受理成功";
        if (!verified) {
            code = "999999";
            message = "验签失败";
        } else if ("qrcodePayOrder".equals(trancode)) {
            order = create("PSBC", head.optString("channelId"), req.optString("orderNo"), req.optInt("oweAmt"));
            if (order == null) {
                code = "JP000001";
                message = "幂等校验未通过";
            } else {
                res.put("appId", req.optString("appId")).put("userNo", req.optString("userNo")).put("orderNo", order.orderNo)
                        .put("notifyUrl", req.optString("notifyUrl")).put("payItemNo", req.optString("payItemNo"))
                        .put("backUrl", req.optString("backUrl"))
                        .put("qrcode", "qcNo$" + order.transactionId + "$" + order.orderNo + "$" + order.amount);
            }
        } else if ("confirm".equals(trancode)) {
            if (order == null) {
                code = "CF000001";
                message = NO_ORDER;
            } else {
                String orderStatus = order.paid() ? order.refunds.isEmpty() ? "02" : "05" : "NOTPAY".equals(order.status) ? "00" : "07";
                res.put("orderNo", order.orderNo).put("txAmt", order.amount).put("orderStatus", orderStatus)
                        .put("billNo", order.transactionId).put("txTime", order.paid() ? order.paidTime : null);
            }
        } else if ("repeatRefund".equals(trancode)) {
            String reason = refuse(order, req.optInt("refundAmt"));
            if (reason != null) {
                code = NO_ORDER.equals(reason) ? "RF000001" : NOT_PAID.equals(reason) ? "RF000005" : "RF000004";
                message = reason;
            } else if (order.refunds.stream().anyMatch(r -> r.refundNo().equals(req.optString("outerRefundNo")))) {
                code = "RF000018";
                message = "退款单号已退款，不予受理";
            } else {
                Refund refund = refund(order, req.optString("outerRefundNo"), req.optInt("refundAmt"));
                res.put("payItemNo", req.optString("payItemNo")).put("orderNo", order.orderNo).put("refundAmt", refund.amount())
                        .put("outerRefundNo", refund.refundNo()).put("refundNo", refund.refundId());
            }
        } else if ("refundQuery".equals(trancode)) {
            Refund refund = order == null ? null : order.refunds.stream()
                    .filter(r -> r.refundNo().equals(req.optString("outerRefundNo"))).findFirst().orElse(null);
            if (refund == null) {
                code = "CF000003";
                message = "流水不存在";
            } else {
                res.put("orderNo", order.orderNo).put("outerRefundNo", refund.refundNo()).put("refundNo", refund.refundId())
                        .put("refundAmt", String.valueOf(refund.amount())).put("refundTime", refund.time()).put("refundStatus", "040");
            }
        } else if ("reconcile".equals(trancode)) {
            String date = req.optString("txnDate");
            StringBuilder file = new StringBuilder("TYPE|ORDER_NO|SERIAL_NO|AMOUNT|TIME\n");
            for (Order o : bankOrders("PSBC", head.optString("channelId"))) {
                if (o.paidTime != null && o.paidTime.startsWith(date)) {
                    file.append("PAY|").append(o.orderNo).append('|').append(o.transactionId).append('|').append(o.amount).append('|').append(o.paidTime).append('\n');
                }
                for (Refund r : o.refunds) {
                    if (r.time().startsWith(date)) {
                        file.append("REFUND|").append(o.orderNo).append('|').append(r.refundId()).append('|').append(r.amount()).append('|').append(r.time()).append('\n');
                    }
                }
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
                out.write(file.toString().getBytes(UTF_8));
            }
            res.put("fileName", "reconcile_" + head.optString("channelId") + "_" + date)
                    .put("fileContent", Base64.getEncoder().encodeToString(zipped.toByteArray()));
            message = "对账文件下载成功";
        } else {
            code = "DP000008";
            message = "二维码支付订单请求头传入交易码异常";
        }
        head.put("respCode", code).put("respMsg", message);
        String plain = new JSONObject().put("head", head).put("body", res).toString();
        String answer = Base64.getEncoder().encodeToString(
                sm2(true, sm2MerchantPublic, Base64.getEncoder().encodeToString(plain.getBytes(UTF_8)).getBytes(UTF_8)));
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(sm2BankPrivate, new SecureRandom()));
        byte[] answerBytes = answer.getBytes(UTF_8);
        signer.update(answerBytes, 0, answerBytes.length);
        return HexFormat.of().withUpperCase().formatHex(signer.generateSignature()) + "|+|" + answer;
    }

    // ==================== 安徽农商银行 ==================== //

    /**
     * JSON 报文，MD5 签名（按键名排序的 key=value&...&key=secretKey）；对账单应答不签名。
     * 除签到与对账单外，请求的批次号须为本网关签发给该终端的批次号，否则应答“无效商户”
     */
    private String anrcb(String action, JSONObject request) throws Exception {
        String merchantNo = request.optString("merchantNo");
        String secret = secrets.optString(merchantNo);
        boolean verified = md5Upper(signText(request) + "&key=" + secret).equals(request.optString("sign"));
        String terminal = merchantNo + "_" + request.optString("terminalNo");
        Order order = orders.get(request.optString("outTradeNo"));
        JSONObject res = new JSONObject().put("merchantNo", merchantNo).put("resultCode", "00").put("resultMessage", "交易成功");
        if ("/bill".equals(action)) {
            return verified ? bill(merchantNo, request.optString("date")).toString()
                    : new JSONObject().put("errorCode", "SIGN_ERROR").put("errorMessage", "签名错误").toString();
        } else if (!verified) {
            res.put("resultCode", "99").put("resultMessage", "签名错误");
        } else if ("/signIn".equals(action)) {
            String batchNo = String.format("%06d", sequence.incrementAndGet());
            batchNos.put(terminal, batchNo);
            res.put("terminalNo", request.optString("terminalNo")).put("batchNo", batchNo).put("resultMessage", "签到成功");
        } else if (!request.optString("batchNo").equals(batchNos.get(terminal))) {
            res.put("resultCode", "99").put("resultMessage", "无效商户");
        } else if ("/nativePay".equals(action) || "/microPay".equals(action)) {
            order = create("AN_RCB", merchantNo, request.optString("outTradeNo"), request.optInt("transAmount"));
            if (order == null) {
                res.put("resultCode", "01").put("resultMessage", "订单号重复");
            } else {
                res.put("outTradeNo", order.orderNo).put("transAmount", order.amount).put("cposOrderId", order.transactionId);
                if ("/nativePay".equals(action)) {
                    String qrText = "anrcbpay://" + merchantNo + "/" + order.orderNo;
                    res.put("qrUrl", Base64.getEncoder().encodeToString(qrText.getBytes(UTF_8)));
                }
            }
        } else if ("/reverse".equals(action)) {
            order = orders.get(request.optString("originalOutTradeNo"));
            if (order == null) {
                res.put("resultCode", "01").put("resultMessage", NO_ORDER);
            } else {
                order.status = "CLOSED";
                res.put("outTradeNo", request.optString("outTradeNo")).put("cposOrderId", order.transactionId).put("refundStatus", "2");
            }
        } else if (order == null) {
            res.put("resultCode", "01").put("resultMessage", NO_ORDER);
        } else if ("/orderQuery".equals(action)) {
            String orderStatus = order.paid() ? order.refunds.isEmpty() ? "3" : "6" : "NOTPAY".equals(order.status) ? "1" : "5";
            res.put("outTradeNo", order.orderNo).put("cposOrderId", order.transactionId).put("transAmount", order.amount)
                    .put("orderStatus", orderStatus).put("paidTime", order.paid() ? order.paidTime : null);
        } else if ("/refund".equals(action)) {
            String reason = refuse(order, request.optInt("refundAmount"));
            if (reason != null) {
                res.put("resultCode", "01").put("resultMessage", reason);
            } else {
                Refund refund = refund(order, request.optString("mchtRefundNo"), request.optInt("refundAmount"));
                res.put("outTradeNo", order.orderNo).put("mchtRefundNo", refund.refundNo()).put("cposOrderId", refund.refundId())
                        .put("transAmount", refund.amount());
            }
        } else if ("/refundQuery".equals(action) && !order.refunds.isEmpty()) {
            Refund last = order.refunds.get(order.refunds.size() - 1);
            res.put("outTradeNo", order.orderNo).put("cposOrderId", last.refundId()).put("transAmount", order.refunded())
                    .put("paidTime", last.time()).put("refundStatus", "2");
        } else {
            res.put("resultCode", "01").put("resultMessage", "/refundQuery".equals(action) ? "退款不存在" : "不支持的接口");
        }
        return res.put("sign", md5Upper(signText(res) + "&key=" + secret)).toString();
    }

    /**
     * 对账单：当天已支付的订单与当天的退款
     */
    private JSONObject bill(String merchantNo, String date) {
        JSONArray bills = new JSONArray();
        JSONArray refunds = new JSONArray();
        for (Order order : bankOrders("AN_RCB", merchantNo)) {
            if (order.paidTime != null && order.paidTime.startsWith(date)) {
                bills.put(new JSONObject().put("outTradeNo", order.orderNo).put("cposOrderId", order.transactionId)
                        .put("transAmount", order.amount).put("paidTime", order.paidTime));
            }
            for (Refund refund : order.refunds) {
                if (refund.time().startsWith(date)) {
                    refunds.put(new JSONObject().put("outTradeNo", order.orderNo).put("mchtRefundNo", refund.refundNo())
                            .put("cposOrderId", refund.refundId()).put("transAmount", refund.amount()).put("refundTime", refund.time()));
                }
            }
        }
        return new JSONObject().put("merchantNo", merchantNo).put("billCount", bills.length()).put("billContent", bills)
                .put("refundCount", refunds.length()).put("refundContent", refunds);
    }

    // ==================== 湖南农商银行 ==================== //

    /**
     * JSON 报文，金额单位为元；应答为 code、msg、data，签名为按键名排序的 key=value（data 按键名排序输出为 JSON）&key=md5Key 的 MD5
     */
    private String hnrcb(String action, JSONObject request) throws Exception {
        String secret = secrets.optString(request.optString("merchantNo"));
        JSONObject res = new JSONObject().put("code", "00").put("msg", "成功");
        JSONObject data = new JSONObject();
        Order order = orders.get(request.optString("outTradeNo"));
        if (!md5Upper(signText(request) + "&key=" + secret).equals(request.optString("sign"))) {
            res.put("code", "01").put("msg", "签名错误");
        } else if ("/pay".equals(action)) {
            order = create("HN_RCB", request.optString("merchantNo"), request.optString("outTradeNo"), fen(request.optString("amount")));
            if (order == null) {
                res.put("code", "01").put("msg", "订单号重复");
            } else {
                data.put("outTradeNo", order.orderNo).put("outChannelNo", order.transactionId).put("amount", yuan(order.amount))
                        .put("payStatus", "O");
            }
        } else if ("/refundQuery".equals(action)) {
            data.put("refundNo", request.optString("refundNo")).put("refundStatus", "N");
            for (Order o : orders.values()) {
                for (Refund refund : o.refunds) {
                    if (refund.refundId().equals(request.optString("refundNo"))) {
                        data.put("refundStatus", "R").put("outChannelNo", o.transactionId).put("outTradeNo", o.orderNo)
                                .put("refundAmount", yuan(refund.amount())).put("refundTime", refund.time());
                    }
                }
            }
        } else if (order == null) {
            res.put("code", "01").put("msg", NO_ORDER);
        } else if ("/query".equals(action)) {
            String payStatus = order.paid() ? order.refunds.isEmpty() ? "P" : "R" : "NOTPAY".equals(order.status) ? "O" : "C";
            data.put("outTradeNo", order.orderNo).put("outChannelNo", order.transactionId).put("realAmount", yuan(order.amount))
                    .put("payStatus", payStatus).put("transTime", order.paid() ? order.paidTime : null);
        } else if ("/refund".equals(action)) {
            int amount = fen(request.optString("refundAmount"));
            String reason = refuse(order, amount);
            if (reason != null) {
                res.put("code", "01").put("msg", reason);
            } else {
                Refund refund = refund(order, "", amount);
                data.put("payStatus", "P").put("outTradeNo", order.orderNo).put("refundOrderId", refund.refundId())
                        .put("amount", yuan(refund.amount())).put("refundStatus", "R");
            }
        } else {
            res.put("code", "01").put("msg", "不支持的接口");
        }
        if (!data.isEmpty()) {
            res.put("data", data);
        }
        return res.put("sign", md5Upper(signText(res) + "&key=" + secret)).toString();
    }

    // ==================== 订单记录 ==================== //

    /**
     * 新建未支付订单；订单号已存在时返回 null
     */
    private Order create(String bank, String merchantNo, String orderNo, int amount) {
        if (orders.containsKey(orderNo)) {
            return null;
        }
        Order order = new Order(bank, merchantNo, orderNo, amount, id(bank.replace("_", "")));
        orders.put(orderNo, order);
        return order;
    }

    /**
     * 退款的拒绝原因：订单不存在、未支付或超出可退金额；可以退款时返回 null
     */
    private static String refuse(Order order, int amount) {
        if (order == null) {
            return NO_ORDER;
        }
        if (!order.paid()) {
            return NOT_PAID;
        }
        return amount <= 0 || order.refunded() + amount > order.amount ? OVER_AMOUNT : null;
    }

    private Refund refund(Order order, String refundNo, int amount) {
        Refund refund = new Refund(refundNo, id("RF"), amount, now());
        order.refunds.add(refund);
        return refund;
    }

    private List<Order> bankOrders(String bank, String merchantNo) {
        return orders.values().stream().filter(o -> o.bank.equals(bank) && o.merchantNo.equals(merchantNo)).toList();
    }

    private String id(String prefix) {
        return prefix + now() + String.format("%04d", sequence.incrementAndGet());
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    // ==================== 工具 ==================== //

    private static int fen(String yuan) {
        return new BigDecimal(yuan).movePointRight(2).intValueExact();
    }

    private static String yuan(int fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }

    /**
     * 解析 key=value&... 文本
     */
    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int idx = pair.indexOf('=');
            map.put(pair.substring(0, idx), pair.substring(idx + 1));
        }
        return map;
    }

    /**
     * 签名串：按键名排序的 key=value，以 & 连接；去掉 sign、url 与空值，嵌套对象按键名排序输出为 JSON
     */
    private static String signText(JSONObject json) {
        return new TreeSet<>(json.keySet()).stream()
                .filter(key -> !"sign".equals(key) && !"url".equals(key) && !json.get(key).toString().isEmpty())
                .map(key -> key + "=" + (json.get(key) instanceof JSONObject nested
                        ? new TreeSet<>(nested.keySet()).stream()
                        .map(k -> JSONObject.quote(k) + ":" + JSONObject.valueToString(nested.get(k)))
                        .collect(Collectors.joining(",", "{", "}"))
                        : json.get(key).toString()))
                .collect(Collectors.joining("&"));
    }

    private static String md5Upper(String text) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
    }

    /**
     * 以银行 RSA 私钥分段解密
     */
    private byte[] rsaDecrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsaBankPrivate);
        int block = ((RSAKey) rsaBankPrivate).getModulus().bitLength() / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }

    private boolean rsaVerifyMerchant(String text, String sign) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(rsaMerchantPublic);
            signature.update(text.getBytes(UTF_8));
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] sm2(boolean encrypt, CipherParameters key, byte[] data) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(encrypt, encrypt ? new ParametersWithRandom(key, new SecureRandom()) : key);
        return engine.processBlock(data, 0, data.length);
    }
}
