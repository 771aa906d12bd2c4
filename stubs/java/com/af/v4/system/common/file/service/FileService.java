// Stand-in for the framework's file service: the local disk.
package com.af.v4.system.common.file.service;

import com.af.v4.system.common.core.domain.R;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileService {
    @Value("${af.upload-dir}")
    private String uploadDir;

    public R<Map<String, Object>> uploadFile(MultipartFile file, String mode, String operator, String pathKey,
            String formType) throws IOException {
        Path folder = Files.createDirectories(Path.of(uploadDir, pathKey).toAbsolutePath());
        Path target = folder.resolve(UUID.randomUUID() + "-" + file.getOriginalFilename());
        file.transferTo(target);
        return R.ok(Map.of("f_realpath", target.toString()), "上传成功");
    }
}
