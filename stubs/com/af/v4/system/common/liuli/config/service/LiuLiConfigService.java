/*
 * 替身（stub）：代替琉璃配置中心的 LiuLiConfigService。
 * 从系统属性 liuli.config.dir 指定的文件夹（默认 stubs/liuli）读取 <name>.json。
 */
package com.af.v4.system.common.liuli.config.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class LiuLiConfigService {

    /**
     * 读取配置
     *
     * @param name     配置名称，对应文件 name.json
     * @param option 配置中心的读取选项，本替身不区分，每次都读文件
     * @return 配置内容
     */
    public JSONObject get(String name, boolean option) {
        Path file = Path.of(System.getProperty("liuli.config.dir", "stubs/liuli"), name + ".json");
        try {
            return new JSONObject(Files.readString(file));
        } catch (IOException e) {
            throw new UncheckedIOException("读取配置失败: " + file, e);
        }
    }
}
