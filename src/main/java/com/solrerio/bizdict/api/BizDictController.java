/*
 * Exposes reads and writes over business dictionary metadata and items, delegating each one to
 * BizDictService. Every write endpoint records an operation log through OpsLogService after the
 * service call returns, so an exception from the service leaves no log entry. Each log gets a
 * before snapshot and an after value: creates pass null before, deletes pass null after, and the
 * update fetches the item before changing it. Create and update take the operator from
 * Authentication, falling back to "system" when there is none; both deletes record "system".
 */
package com.solrerio.bizdict.api;

import com.solrerio.bizdict.entity.BizDictItem;
import com.solrerio.bizdict.entity.BizDictMeta;
import com.solrerio.bizdict.service.BizDictService;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.log.service.OpsLogService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务字典管理接口（字典元数据/字典项）。
 */
@RestController
@RequestMapping("/api/system/biz-dicts")
public class BizDictController {

    private final BizDictService bizDictService;
    private final OpsLogService opsLogService;

    public BizDictController(BizDictService bizDictService, OpsLogService opsLogService) {
        this.bizDictService = bizDictService;
        this.opsLogService = opsLogService;
    }

    /**
     * 获取全部业务字典元数据。
     *
     * @return 元数据列表
     */
    @GetMapping
    public ApiResponse<List<BizDictMeta>> listMetas() {
        return ApiResponse.ok(bizDictService.listMetas());
    }

    /**
     * 获取指定字典的字典项列表。
     *
     * @param code 字典编码
     * @return 字典项列表
     */
    @GetMapping("/{code}/items")
    public ApiResponse<List<BizDictItem>> listItems(@PathVariable String code) {
        return ApiResponse.ok(bizDictService.listItems(code));
    }

    /**
     * 获取指定字典的全部字典项列表。
     *
     * @param code 字典编码
     * @return 字典项列表
     */
    @GetMapping("/{code}/items-all")
    public ApiResponse<List<BizDictItem>> listAllItems(@PathVariable String code) {
        // Any filtering that separates this from listItems lives in BizDictService; the controller
        // passes the code through unchanged.
        return ApiResponse.ok(bizDictService.listAllItems(code));
    }

    /**
     * Only dictCode and dictName are validated; enabled and remark may arrive null and are handed
     * to the service as they are.
     */
    public record CreateMetaRequest(
            @NotBlank(message = "dictCode 不能为空") String dictCode,
            @NotBlank(message = "dictName 不能为空") String dictName,
            Integer enabled,
            String remark
    ) {}

    /**
     * 创建业务字典元数据。
     *
     * @param request HTTP 请求体（JSON）
     * @param authentication 认证信息，用于审计操作人
     * @return 创建后的元数据
     */
    @PostMapping
    public ApiResponse<BizDictMeta> createMeta(@Valid @RequestBody CreateMetaRequest request, Authentication authentication) {
        // authentication is null when no principal is attached to the request, and the operator is
        // then recorded as "system".
        String operator = authentication == null ? "system" : authentication.getName();
        BizDictMeta meta = bizDictService.createMeta(request.dictCode(), request.dictName(), request.enabled(), request.remark(), operator);
        // The logged code and name come from the meta returned by the service, not from the raw
        // request.
        opsLogService.logSuccess("BIZ_DICT_META_CREATE", meta.getDictCode(), meta.getDictName(), null, meta, null, operator);
        return ApiResponse.ok(meta);
    }

    /**
     * 删除业务字典元数据。
     *
     * @param code 字典编码
     * @return 空响应（通过 ApiResponse.ok(null) 表达成功）
     */
    @DeleteMapping("/{code}")
    public ApiResponse<Void> deleteMeta(@PathVariable String code) {
        BizDictMeta before = null;
        try {
            // The before snapshot is found by scanning every meta for an exact dictCode match, and
            // a null code matches nothing. Any exception from this lookup is swallowed, so the
            // delete still runs with a null snapshot.
            before = bizDictService.listMetas().stream().filter(m -> code != null && code.equals(m.getDictCode())).findFirst().orElse(null);
        } catch (Exception ignored) {
        }
        bizDictService.deleteMeta(code);
        // This endpoint takes no Authentication, so the operator is fixed to "system". The logged
        // name is null when no snapshot was found.
        opsLogService.logSuccess("BIZ_DICT_META_DELETE", code, before == null ? null : before.getDictName(), before, null, null, "system");
        return ApiResponse.ok(null);
    }

    /**
     * itemName may be null, while enabled is required here, unlike CreateItemRequest where enabled
     * is optional.
     */
    public record UpdateItemRequest(
            @NotBlank(message = "itemCode 不能为空") String itemCode,
            String itemName,
            @NotNull(message = "enabled 不能为空") Integer enabled
    ) {}

    /**
     * 更新字典项。
     *
     * @param code 字典编码（路径参数）
     * @param request 请求体（itemCode/itemName/enabled）
     * @param authentication 认证信息，用于审计操作人
     * @return 更新后的字典项
     */
    @PostMapping("/{code}/items")
    public ApiResponse<BizDictItem> updateItem(@PathVariable String code, @Valid @RequestBody UpdateItemRequest request, Authentication authentication) {
        String operator = authentication == null ? "system" : authentication.getName();
        // Fetched before updateItem runs, so the log receives the pre-change state alongside the
        // returned item.
        BizDictItem before = bizDictService.getItem(code, request.itemCode());
        BizDictItem item = bizDictService.updateItem(code, request.itemCode(), request.itemName(), request.enabled(), operator);
        opsLogService.logSuccess("BIZ_DICT_ITEM_UPDATE", request.itemCode(), item.getItemName(), before, item, null, operator);
        return ApiResponse.ok(item);
    }

    /**
     * Only itemCode and itemName are required; enabled and sortOrder are passed to the service as
     * they are, possibly null.
     */
    public record CreateItemRequest(
            @NotBlank(message = "itemCode 不能为空") String itemCode,
            @NotBlank(message = "itemName 不能为空") String itemName,
            Integer enabled,
            Integer sortOrder
    ) {}

    /**
     * 新增字典项。
     *
     * @param code 字典编码（路径参数）
     * @param request 请求体（itemCode/itemName/enabled/sortOrder）
     * @param authentication 认证信息，用于审计操作人
     * @return 创建后的字典项
     */
    @PostMapping("/{code}/items/create")
    public ApiResponse<BizDictItem> createItem(@PathVariable String code, @Valid @RequestBody CreateItemRequest request, Authentication authentication) {
        String operator = authentication == null ? "system" : authentication.getName();
        BizDictItem item = bizDictService.createItem(code, request.itemCode(), request.itemName(), request.enabled(), request.sortOrder(), operator);
        // The after value is the item returned by createItem, so its code and name are what the
        // service stored.
        opsLogService.logSuccess("BIZ_DICT_ITEM_CREATE", item.getItemCode(), item.getItemName(), null, item, null, operator);
        return ApiResponse.ok(item);
    }

    /**
     * 删除字典项。
     *
     * @param code 字典编码（路径参数）
     * @param itemCode 字典项编码（路径参数）
     * @return 空响应（通过 ApiResponse.ok(null) 表达成功）
     */
    @DeleteMapping("/{code}/items/{itemCode}")
    public ApiResponse<Void> deleteItem(@PathVariable String code, @PathVariable String itemCode) {
        // before may be null; the delete still goes ahead, and the log then carries no item name
        // and a null snapshot.
        BizDictItem before = bizDictService.getItem(code, itemCode);
        bizDictService.deleteItem(code, itemCode);
        opsLogService.logSuccess("BIZ_DICT_ITEM_DELETE", itemCode, before == null ? null : before.getItemName(), before, null, null, "system");
        return ApiResponse.ok(null);
    }
}
