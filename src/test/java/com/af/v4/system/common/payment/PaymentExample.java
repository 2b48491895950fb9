/*
 * Shows the smallest host application. It starts a Spring context over com.af.v4, takes
 * PaymentService, dispatches the first argument to one of its operations with the second as input,
 * and prints the result.
 */
package com.af.v4.system.common.payment;

import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.service.PaymentService;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：宿主应用的最小形态
 * 创建扫描 com.af.v4 的 Spring 容器，取出 PaymentService，执行命令行指定的操作并打印结果
 * <p>
 * 用法：PaymentExample 操作 参数
 * 操作为 paymentOrder、queryPaymentStatus、cancelPayment、refundPayment、queryRefundStatus、
 * downloadReconciliationFile（参数为 JSON 请求文本）或 generateOrderNumber（参数为长度）
 */
public class PaymentExample {

    public static void main(String[] args) {
        // try-with-resources closes the context on every exit path. Only PaymentException is
        // caught, so other failures end main with a stack trace.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4")) {
            PaymentService paymentService = context.getBean(PaymentService.class);
            // Needs at least two arguments; fewer throw ArrayIndexOutOfBoundsException before any
            // service call.
            System.out.println(run(paymentService, args[0], args[1]));
        } catch (PaymentException e) {
            System.out.println("PaymentException code=" + e.getCode() + " message=" + e.getMessage());
        }
    }

    private static Object run(PaymentService paymentService, String operation, String argument) {
        return switch (operation) {
            case "paymentOrder" -> paymentService.paymentOrder(new JSONObject(argument));
            case "queryPaymentStatus" -> paymentService.queryPaymentStatus(new JSONObject(argument));
            case "cancelPayment" -> paymentService.cancelPayment(new JSONObject(argument));
            case "refundPayment" -> paymentService.refundPayment(new JSONObject(argument));
            case "queryRefundStatus" -> paymentService.queryRefundStatus(new JSONObject(argument));
            case "downloadReconciliationFile" -> paymentService.downloadReconciliationFile(new JSONObject(argument));
            // The argument is parsed as an int length, such as 24; a non-number throws
            // NumberFormatException.
            case "generateOrderNumber" -> paymentService.generateOrderNumber(Integer.parseInt(argument));
            default -> throw new IllegalArgumentException("未知操作: " + operation);
        };
    }
}
