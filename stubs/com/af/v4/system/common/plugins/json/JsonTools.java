/*
 * 替身（stub）：代替平台插件的 JSON 工具 JsonTools，JSON 与 XML 的转换由 org.json 的 XML 完成。
 * XML 转 JSON 时取唯一根元素的内容，所有值保留为文本。
 */
package com.af.v4.system.common.plugins.json;

import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;

public final class JsonTools {

    private JsonTools() {
    }

    /**
     * JSON 转 XML，根元素为 xml
     */
    public static String jsonConvertToXml(JSONObject json) {
        return XML.toString(json, "xml");
    }

    /**
     * JSON 转 XML
     *
     * @param root        根元素名称
     * @param declaration 是否输出 XML 声明
     * @param charset     声明中的字符集
     */
    public static String jsonConvertToXml(JSONObject json, String root, boolean declaration, String charset) {
        String xml = XML.toString(json, root);
        return declaration ? "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>" + xml : xml;
    }

    /**
     * XML 转 JSON，返回唯一根元素的内容
     */
    public static JSONObject xmlConvertToJson(String xml) {
        JSONObject json = XML.toJSONObject(xml, XMLParserConfiguration.KEEP_STRINGS);
        return json.getJSONObject(json.keys().next());
    }

    /**
     * XML 转 JSON，返回唯一根元素的内容；文本已按 charset 解码，此处不再转换
     */
    public static JSONObject xmlConvertToJson(String xml, String charset) {
        return xmlConvertToJson(xml);
    }

    /**
     * JSON 文本转 JSONObject
     */
    public static JSONObject convertToJson(String text) {
        return new JSONObject(text);
    }
}
