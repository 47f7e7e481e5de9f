/*
 * Exposes batch renaming of library books, delegating both the preview and the actual rename to
 * BatchRenameService. The POST endpoint takes ids, a rule and a preview flag in a JSON body and
 * either returns the previews or executes the rename and counts successes; the GET endpoint
 * returns previews from query parameters.
 */
package com.norronex.converter.controller;

import com.norronex.converter.library.BatchRenameService;
import com.norronex.converter.library.RenamePreview;
import com.norronex.converter.library.RenameResult;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/library")
public class LibraryBatchController {

    @Autowired
    private BatchRenameService batchRenameService;

    @PostMapping("/batch-rename")
    public ResponseEntity<Map<String, Object>> batchRename(@RequestBody Map<String, Object> request) {
        // JSON numbers arrive as Integer or Long depending on size, so the ids are read as Number
        // and converted with longValue below; a non-numeric element fails there with
        // ClassCastException.
        List<Number> bookIdNumbers = (List<Number>) request.get("bookIds");
        String rule = (String) request.get("rule");
        Boolean preview = (Boolean) request.get("preview");

        if (bookIdNumbers == null || bookIdNumbers.isEmpty() || rule == null || rule.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", "参数不完整"));
        }

        List<Long> bookIds = bookIdNumbers.stream()
                .map(Number::longValue)
                .collect(Collectors.toList());

        // Only an explicit true previews; a missing or false flag performs the rename.
        if (preview != null && preview) {
            List<RenamePreview> previews = batchRenameService.previewRename(bookIds, rule);
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "preview", previews
            ));
        } else {
            List<RenameResult> results = batchRenameService.executeRename(bookIds, rule);
            // The reply says success true whenever the service returns, and the message counts
            // only results marked successful: for 5 ids with 3 successes it reports 3.
            long successCount = results.stream().filter(RenameResult::isSuccess).count();

            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "results", results,
                    "message", "成功重命名 " + successCount + " 个文件"
            ));
        }
    }

    @GetMapping("/rename-preview")
    public ResponseEntity<List<RenamePreview>> previewRename(
            @RequestParam List<Long> bookIds,
            @RequestParam String rule) {

        // Spring already rejects missing parameters with 400 before this method runs, so this
        // check catches empty values such as an empty rule.
        if (bookIds == null || bookIds.isEmpty() || rule == null || rule.isEmpty()) {
            return ResponseEntity.badRequest().build();
        }

        List<RenamePreview> previews = batchRenameService.previewRename(bookIds, rule);
        return ResponseEntity.ok(previews);
    }
}
