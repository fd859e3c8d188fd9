/*
 * Manages asset records and a pool of auto-discovered addresses waiting to be claimed as assets,
 * through MyBatis-Plus mappers. Reads build lambda query wrappers with optional filters, newest
 * first. Create, update, claim and asset delete each clear the dashboard caches and insert an
 * audit row carrying request info, elapsed time and JSON snapshots of the asset before and after.
 * Create, update and claim catch runtime failures, write a failure audit row through a separate
 * transaction, and rethrow so the outer transaction rolls back. A geo location is taken from an
 * explicit value first, then from a lookup of an IPv4 address found in the asset address, and in
 * claims from a pool-derived fallback.
 */
package com.solrerio.asset.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solrerio.asset.AssetConstants;
import com.solrerio.asset.entity.Asset;
import com.solrerio.asset.entity.AssetClaimPool;
import com.solrerio.asset.entity.OpsAssetLog;
import com.solrerio.asset.mapper.AssetClaimPoolMapper;
import com.solrerio.asset.mapper.AssetMapper;
import com.solrerio.asset.mapper.OpsAssetLogMapper;
import com.solrerio.common.api.PageResult;
import com.solrerio.common.cache.CacheEvictService;
import com.solrerio.common.code.CodeGenerator;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.common.net.IpUtil;
import com.solrerio.common.web.RequestContextUtil;
import com.solrerio.qqwry.QqwryService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 资产服务
 */
@Service
public class AssetService {
  private final AssetMapper assetMapper;
  private final AssetClaimPoolMapper claimPoolMapper;
  private final OpsAssetLogMapper opsAssetLogMapper;
  private final CodeGenerator codeGenerator;
  private final ObjectMapper objectMapper;
  /**
   * Used only inside the two-argument resolveGeo, which passes it an IPv4 string and stores
   * whatever location string comes back.
   */
  private final QqwryService qqwryService;
  /**
   * Cleared after each asset write and each claim-pool delete, so dashboard figures are rebuilt
   * from the database.
   */
  private final CacheEvictService cacheEvictService;
  /** Failure audit logs commit on their own, so the rollback of the failed write keeps them. */
  private final TransactionTemplate failureLogTx;

  public AssetService(
      AssetMapper assetMapper,
      AssetClaimPoolMapper claimPoolMapper,
      OpsAssetLogMapper opsAssetLogMapper,
      CodeGenerator codeGenerator,
      ObjectMapper objectMapper,
      QqwryService qqwryService,
      CacheEvictService cacheEvictService,
      PlatformTransactionManager transactionManager
  ) {
    this.assetMapper = assetMapper;
    this.claimPoolMapper = claimPoolMapper;
    this.opsAssetLogMapper = opsAssetLogMapper;
    this.codeGenerator = codeGenerator;
    this.objectMapper = objectMapper;
    this.qqwryService = qqwryService;
    this.cacheEvictService = cacheEvictService;
    this.failureLogTx = new TransactionTemplate(transactionManager);
    // Without REQUIRES_NEW the template would default to joining the caller's transaction, and the
    // failure row would be rolled back together with the failed write when the exception is
    // rethrown.
    this.failureLogTx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
  }

  /**
   * Exact matches on type and importance, with null or blank filters dropped and no keyword
   * search; returns every match unpaged.
   */
  public List<Asset> listAssets(String assetType, String importance) {
    LambdaQueryWrapper<Asset> qw = buildAssetQuery(assetType, importance, null);
    qw.orderByDesc(Asset::getUpdatedAt);
    return assetMapper.selectList(qw);
  }

  /**
   * 开放资产列表：支持状态等多条件查询
   */
  public List<Asset> listOpenAssets(
      String status,
      String assetType,
      String importance,
      String owner,
      String department,
      String assetCode,
      String assetName,
      String assetAddress
  ) {
    // Status, type and importance are trimmed exact matches, while the other five are trimmed
    // substring LIKE matches; null or blank arguments add no condition and all conditions are
    // ANDed. For example, status " ONLINE " becomes status = 'ONLINE'.
    LambdaQueryWrapper<Asset> qw = new LambdaQueryWrapper<>();
    if (status != null && !status.isBlank()) {
      qw.eq(Asset::getAssetStatus, status.trim());
    }
    if (assetType != null && !assetType.isBlank()) {
      qw.eq(Asset::getAssetType, assetType.trim());
    }
    if (importance != null && !importance.isBlank()) {
      qw.eq(Asset::getImportance, importance.trim());
    }
    if (owner != null && !owner.isBlank()) {
      qw.like(Asset::getOwner, owner.trim());
    }
    if (department != null && !department.isBlank()) {
      qw.like(Asset::getDepartment, department.trim());
    }
    if (assetCode != null && !assetCode.isBlank()) {
      qw.like(Asset::getAssetCode, assetCode.trim());
    }
    if (assetName != null && !assetName.isBlank()) {
      qw.like(Asset::getAssetName, assetName.trim());
    }
    if (assetAddress != null && !assetAddress.isBlank()) {
      qw.like(Asset::getAssetAddress, assetAddress.trim());
    }
    qw.orderByDesc(Asset::getUpdatedAt);
    return assetMapper.selectList(qw);
  }

  /**
   * Page number and size go straight into a MyBatis-Plus Page, and the returned page's current,
   * size, total and records are copied into PageResult.
   */
  public PageResult<Asset> pageAssets(String assetType, String importance, String keyword, long page, long size) {
    LambdaQueryWrapper<Asset> qw = buildAssetQuery(assetType, importance, keyword);
    qw.orderByDesc(Asset::getUpdatedAt);
    Page<Asset> res = assetMapper.selectPage(new Page<>(page, size), qw);
    return new PageResult<>(res.getCurrent(), res.getSize(), res.getTotal(), res.getRecords());
  }

  public Asset getByAssetCode(String assetCode) {
    if (assetCode == null || assetCode.isBlank()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "资产编码不能为空");
    }
    // LIMIT 1 keeps selectOne from throwing when several rows share the code; the first row the
    // database returns is used.
    Asset asset = assetMapper.selectOne(new LambdaQueryWrapper<Asset>()
        .eq(Asset::getAssetCode, assetCode)
        .last("LIMIT 1"));
    if (asset == null) {
      throw new BizException(ErrorCode.NOT_FOUND, "资产不存在");
    }
    return asset;
  }

  /**
   * 查询单个资产最近操作日志
   */
  public List<OpsAssetLog> listAssetLogs(String assetCode, long size) {
    if (assetCode == null || assetCode.isBlank()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "资产编码不能为空");
    }
    // Clamps the row count to 1..200: size 0 gives 1, 500 gives 200, 50 stays 50. Because safeSize
    // is a long, the text appended after LIMIT is always a plain number.
    long safeSize = Math.max(1, Math.min(size, 200));
    return opsAssetLogMapper.selectList(new LambdaQueryWrapper<OpsAssetLog>()
        .eq(OpsAssetLog::getAssetCode, assetCode)
        .orderByDesc(OpsAssetLog::getCreatedAt)
        // 用 last 拼接 LIMIT，限制返回记录数
        .last("LIMIT " + safeSize));
  }

  public PageResult<AssetClaimPool> pageClaims(String discoveredType, String keyword, long page, long size) {
    LambdaQueryWrapper<AssetClaimPool> qw = new LambdaQueryWrapper<>();
    // Only rows with claimed = 0 are listed; the discovered type is compared untrimmed.
    qw.eq(AssetClaimPool::getClaimed, 0);
    if (discoveredType != null && !discoveredType.isBlank()) {
      qw.eq(AssetClaimPool::getDiscoveredType, discoveredType);
    }
    if (keyword != null && !keyword.isBlank()) {
      String kw = keyword.trim();
      // and() wraps the OR pair in parentheses, giving claimed = 0 AND (address LIKE kw OR claim
      // code LIKE kw), so the OR cannot bypass the unclaimed filter.
      qw.and(q -> q.like(AssetClaimPool::getDiscoveredAddress, kw)
          .or()
          .like(AssetClaimPool::getClaimCode, kw));
    }
    qw.orderByDesc(AssetClaimPool::getCreatedAt);
    Page<AssetClaimPool> res = claimPoolMapper.selectPage(new Page<>(page, size), qw);
    return new PageResult<>(res.getCurrent(), res.getSize(), res.getTotal(), res.getRecords());
  }

  /**
   * 新增资产信息（手动录入方式）
   * <p>
   * 生成资产编码，并写入创建/更新时间；同时写入审计日志，便于后续追踪操作。
   */
  @Transactional
  public Asset createManual(Asset asset, String operator) {
    // Taken before validation, so the logged cost includes validation and any geo lookup.
    long startNs = System.nanoTime();

    // Validation failures throw before the try block, so they leave no audit row.
    AssetConstants.requireAssetType(asset.getAssetType());
    AssetConstants.requireImportance(asset.getImportance());
    if (asset.getAssetStatus() == null || asset.getAssetStatus().isBlank()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "资产状态不能为空");
    }

    // Only the listed fields are copied from the input; any id, code or timestamps it carries are
    // not used.
    Asset toCreate = new Asset();
    // The same generator, called with "LOG", numbers the audit rows.
    toCreate.setAssetCode(codeGenerator.generate("ASSET"));
    toCreate.setAssetName(asset.getAssetName());
    toCreate.setAssetType(asset.getAssetType());
    toCreate.setAssetAddress(asset.getAssetAddress());
    toCreate.setImportance(asset.getImportance());
    toCreate.setAssetStatus(asset.getAssetStatus());
    toCreate.setOwner(asset.getOwner());
    toCreate.setDepartment(asset.getDepartment());
    toCreate.setTechStack(asset.getTechStack());
    toCreate.setAssetDesc(asset.getAssetDesc());
    // An explicit geo location is kept; a blank or null one is replaced by a lookup of the IPv4
    // address in the asset address, or stays as given when none is found.
    toCreate.setGeoLocation(resolveGeo(asset.getGeoLocation(), asset.getAssetAddress()));

    LocalDateTime now = LocalDateTime.now();
    toCreate.setCreatedAt(now);
    toCreate.setUpdatedAt(now);

    try {
      assetMapper.insert(toCreate);
      // An exception from the cache clear or the log insert also lands in the catch below, so the
      // insert is rolled back with it.
      cacheEvictService.clearDashboardCaches();
      writeAssetLog(
          toCreate.getAssetCode(),
          toCreate.getAssetName(),
          "CREATE",
          null,
          toCreate,
          operator,
          1,
          null,
          null,
          costMs(startNs)
      );
      return toCreate;
    } catch (RuntimeException e) {
      // A failed create is logged with success 0, no snapshots, the error code and the shortened
      // message in its own transaction, and the exception is then rethrown.
      failureLogTx.executeWithoutResult(status -> writeAssetLog(
          toCreate.getAssetCode(),
          toCreate.getAssetName(),
          "CREATE",
          null,
          null,
          operator,
          0,
          errorCodeOf(e),
          safeMessage(e),
          costMs(startNs)
      ));
      // Rethrowing lets @Transactional roll back the insert while the failure row, committed
      // separately, remains.
      throw e;
    }
  }

  /**
   * 更新资产信息：根据 assetCode 定位资产，并按字段做部分更新（只更新请求中非空字段）。
   */
  @Transactional
  public Asset updateByAssetCode(String assetCode, Asset patch, String operator) {
    long startNs = System.nanoTime();

    // No blank check on the code here; a missing row gives NOT_FOUND before any snapshot or log is
    // made.
    Asset existing = assetMapper.selectOne(new LambdaQueryWrapper<Asset>()
        .eq(Asset::getAssetCode, assetCode));
    if (existing == null) {
      throw new BizException(ErrorCode.NOT_FOUND, "资产不存在");
    }

    // 记录更新前快照（用于审计日志 beforeJson）
    Asset before = deepCopy(existing);

    // Set whenever the patch carries an address, even one equal to the stored value.
    boolean addressChanged = false;

    // A null field means leave unchanged; an empty string is applied as is, except for status,
    // which rejects blank. Type and importance are validated only when present.
    if (patch.getAssetName() != null) {
      existing.setAssetName(patch.getAssetName());
    }
    if (patch.getAssetType() != null) {
      AssetConstants.requireAssetType(patch.getAssetType());
      existing.setAssetType(patch.getAssetType());
    }
    if (patch.getAssetAddress() != null) {
      existing.setAssetAddress(patch.getAssetAddress());
      addressChanged = true;
    }
    if (patch.getImportance() != null) {
      AssetConstants.requireImportance(patch.getImportance());
      existing.setImportance(patch.getImportance());
    }
    if (patch.getAssetStatus() != null) {
      if (patch.getAssetStatus().isBlank()) {
        throw new BizException(ErrorCode.BAD_REQUEST, "资产状态不能为空");
      }
      existing.setAssetStatus(patch.getAssetStatus());
    }
    if (patch.getOwner() != null) {
      existing.setOwner(patch.getOwner());
    }
    if (patch.getDepartment() != null) {
      existing.setDepartment(patch.getDepartment());
    }
    if (patch.getTechStack() != null) {
      existing.setTechStack(patch.getTechStack());
    }
    if (patch.getAssetDesc() != null) {
      existing.setAssetDesc(patch.getAssetDesc());
    }
    // A patch geo wins, but a blank one falls through to a lookup on the current address.
    // Otherwise geo is recomputed only when the address was patched and the stored geo is empty:
    // with a stored geo of "X" and a new address, "X" is kept.
    if (patch.getGeoLocation() != null) {
      existing.setGeoLocation(resolveGeo(patch.getGeoLocation(), existing.getAssetAddress()));
    } else if (addressChanged && (existing.getGeoLocation() == null || existing.getGeoLocation().isBlank())) {
      // Passing the empty stored value means the result is the lookup, or that same empty value
      // when the new address holds no IPv4 address.
      existing.setGeoLocation(resolveGeo(existing.getGeoLocation(), existing.getAssetAddress()));
    }

    // Set even for an empty patch, so an empty patch still bumps updatedAt and writes an UPDATE
    // log.
    existing.setUpdatedAt(LocalDateTime.now());
    try {
      assetMapper.updateById(existing);
      cacheEvictService.clearDashboardCaches();
      writeAssetLog(existing.getAssetCode(), existing.getAssetName(), "UPDATE", before, existing, operator, 1, null, null, costMs(startNs));
      return existing;
    } catch (RuntimeException e) {
      // The failure row keeps the before snapshot and leaves after as null.
      failureLogTx.executeWithoutResult(status ->
          writeAssetLog(existing.getAssetCode(), existing.getAssetName(), "UPDATE", before, null, operator, 0, errorCodeOf(e), safeMessage(e), costMs(startNs)));
      throw e;
    }
  }

  /**
   * Unpaged counterpart of pageClaims: every unclaimed row, newest first.
   */
  public List<AssetClaimPool> listPendingClaims() {
    return claimPoolMapper.selectList(new LambdaQueryWrapper<AssetClaimPool>()
        .eq(AssetClaimPool::getClaimed, 0)
        .orderByDesc(AssetClaimPool::getCreatedAt));
  }

  /**
   * 认领自动发现资产：
   * <p>
   * 1. 根据 claimCode 找到待认领池中的记录；
   * 2. 将其转为正式资产，只需要录入名称/类型/重要性/状态等信息；
   * 3. 将认领池中的记录标记为已认领（claimed=1）。
   */
  @Transactional
  public Asset claim(String claimCode, Asset claimAs, String operator) {
    long startNs = System.nanoTime();

    // 校验
    AssetConstants.requireAssetType(claimAs.getAssetType());
    AssetConstants.requireImportance(claimAs.getImportance());
    // Status is checked for blank here, while type and importance checks are delegated to
    // AssetConstants.
    if (claimAs.getAssetStatus() == null || claimAs.getAssetStatus().isBlank()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "资产状态不能为空");
    }

    // 1.1 从认领池中获取待认领资产信息，找不到或者已认领者都返回错误。
    // FOR UPDATE holds the row until this transaction ends, so a concurrent claim of the same code
    // waits and then sees it claimed.
    AssetClaimPool pool = claimPoolMapper.selectOne(new LambdaQueryWrapper<AssetClaimPool>()
        .eq(AssetClaimPool::getClaimCode, claimCode)
        .last("FOR UPDATE"));
    // A missing code gives NOT_FOUND; a row already claimed gives CONFLICT below.
    if (pool == null) {
      throw new BizException(ErrorCode.NOT_FOUND, "待认领资产不存在");
    }
    // A null claimed value counts as unclaimed; only 1 blocks the claim.
    if (pool.getClaimed() != null && pool.getClaimed() == 1) {
      throw new BizException(ErrorCode.CONFLICT, "该资产已认领");
    }

    // 1.2 创建一个 asset，并把信息填充进去，然后保存。
    Asset asset = new Asset();
    asset.setAssetCode(codeGenerator.generate("ASSET"));
    asset.setAssetName(claimAs.getAssetName());
    asset.setAssetType(claimAs.getAssetType());
    // The address always comes from the pool row; any address on claimAs is ignored.
    asset.setAssetAddress(pool.getDiscoveredAddress());
    asset.setImportance(claimAs.getImportance());
    asset.setAssetStatus(claimAs.getAssetStatus());
    asset.setOwner(claimAs.getOwner());
    asset.setDepartment(claimAs.getDepartment());
    asset.setTechStack(claimAs.getTechStack());
    asset.setAssetDesc(claimAs.getAssetDesc());
    // Precedence is the claimAs geo, then a lookup on the discovered address, then the pool's own
    // geo, its lookup or "未知". The pool fallback is evaluated as an argument, so its lookup runs
    // even when the first choice succeeds.
    asset.setGeoLocation(resolveGeo(claimAs.getGeoLocation(), pool.getDiscoveredAddress(), resolveGeo(pool)));

    LocalDateTime now = LocalDateTime.now();
    asset.setCreatedAt(now);
    asset.setUpdatedAt(now);

    try {
      assetMapper.insert(asset);

      // 清除资产仪表盘数据缓存
      cacheEvictService.clearDashboardCaches();

      // 1.3 将认领池中的记录状态修改为已认领
      pool.setClaimed(1);
      // The same timestamp marks the claim and the new asset's creation.
      pool.setClaimedAt(now);
      pool.setUpdatedAt(now);
      // Runs in the same transaction as the insert, so a failure undoes both, and the FOR UPDATE
      // lock is held until commit.
      claimPoolMapper.updateById(pool);

      // 清除资产仪表盘数据缓存
      cacheEvictService.clearDashboardCaches();

      writeAssetLog(asset.getAssetCode(), asset.getAssetName(), "CLAIM", null, asset, operator, 1, null, null, costMs(startNs));
      return asset;
    } catch (RuntimeException e) {
      // The logged asset code is the freshly generated one, which was never committed.
      failureLogTx.executeWithoutResult(status ->
          writeAssetLog(asset.getAssetCode(), asset.getAssetName(), "CLAIM", null, null, operator, 0, errorCodeOf(e), safeMessage(e), costMs(startNs)));
      throw e;
    }
  }

  /**
   * Returns the pool's stored geo if non-blank, else a lookup on the discovered address, else
   * "未知".
   */
  private String resolveGeo(AssetClaimPool pool) {
    if (pool.getGeoLocation() != null && !pool.getGeoLocation().isBlank()) {
      return pool.getGeoLocation();
    }
    return resolveGeo(null, pool.getDiscoveredAddress(), "未知");
  }

  /**
   * The fallback replaces the result only when the result is null or blank and the fallback itself
   * is non-blank; otherwise the result is returned as is, even if empty.
   */
  private String resolveGeo(String geoLocation, String assetAddress, String fallbackGeoLocation) {
    String resolved = resolveGeo(geoLocation, assetAddress);
    if (resolved == null || resolved.isBlank()) {
      return fallbackGeoLocation == null || fallbackGeoLocation.isBlank() ? resolved : fallbackGeoLocation;
    }
    return resolved;
  }

  /**
   * Returns a non-blank geoLocation unchanged; otherwise looks up the extracted IPv4 address, and
   * when none is extracted hands back the same null or blank input.
   */
  private String resolveGeo(String geoLocation, String assetAddress) {
    if (geoLocation != null && !geoLocation.isBlank()) {
      return geoLocation;
    }
    String ip = IpUtil.extractIpv4(assetAddress);
    if (ip != null) {
      return qqwryService.lookup(ip);
    }
    return geoLocation;
  }

  /**
   * 手动写入审计日志：统一审计格式，便于确保审计日志记录的准确性和完整性
   */
  private void writeAssetLog(
      String assetCode,
      String assetName,
      String action,
      Asset before,
      Asset after,
      String operator,
      Integer success,
      String errorCode,
      String errorMessage,
      Integer costMs
  ) {
    // Builds one audit row; method and path come from the current request context.
    OpsAssetLog log = new OpsAssetLog();
    log.setLogCode(codeGenerator.generate("LOG"));
    log.setAssetCode(assetCode);
    log.setAssetName(assetName);
    log.setAction(action);
    log.setRequestMethod(RequestContextUtil.requestMethod());
    log.setRequestPath(RequestContextUtil.requestPath());
    log.setCostMs(costMs);
    log.setSuccess(success);
    log.setErrorCode(errorCode);
    log.setErrorMessage(errorMessage);
    // The detail and snapshot helpers return null when they fail, so building the row does not
    // throw for them.
    log.setDetailJson(auditDetailJson());
    log.setBeforeJson(toJson(before));
    log.setAfterJson(toJson(after));
    log.setOperator(operator);
    log.setCreatedAt(LocalDateTime.now());
    // Runs in whatever transaction is active: the caller's on success and delete, or the new one
    // from failureLogTx on failure.
    opsAssetLogMapper.insert(log);
  }

  private Integer costMs(long startNs) {
    // 避免出现负值
    return (int) Math.max(0, (System.nanoTime() - startNs) / 1_000_000);
  }

  /**
   * Records client IP and user agent as a compact JSON object string; any exception yields null.
   */
  private String auditDetailJson() {
    try {
      return objectMapper.createObjectNode()
          .put("clientIp", RequestContextUtil.clientIp())
          .put("userAgent", RequestContextUtil.userAgent())
          .toString();
    } catch (Exception ignored) {
      // 审计不应影响主流程：扩展字段写不进去就跳过
      return null;
    }
  }

  /**
   * A BizException with a code gives that enum constant's name; any other throwable, or a
   * BizException without a code, gives INTERNAL_ERROR.
   */
  private String errorCodeOf(Throwable e) {
    if (e instanceof BizException be && be.getCode() != null) {
      return be.getCode().name();
    }
    return ErrorCode.INTERNAL_ERROR.name();
  }

  private String safeMessage(Throwable e) {
    String msg = e == null ? null : e.getMessage();
    if (msg == null) {
      return null;
    }
    // 避免写入大字段或换行导致日志难读
    msg = msg.replaceAll("\\s+", " ").trim();
    // Keeps at most the first 240 characters, so a 300-character message is cut to 240.
    return msg.length() > 240 ? msg.substring(0, 240) : msg;
  }

  /**
   * Null input gives null without calling Jackson; a serialization failure also gives null.
   */
  private String toJson(Object obj) {
    if (obj == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsString(obj);
    } catch (JsonProcessingException ignored) {
      // 审计日志不应影响主流程：序列化失败就落空
      return null;
    }
  }

  /**
   * A JSON round trip yields a separate object, so later setters on the original do not alter the
   * snapshot. If it fails, the same instance comes back and the snapshot then shows the patched
   * values.
   */
  private Asset deepCopy(Asset asset) {
    try {
      return objectMapper.readValue(objectMapper.writeValueAsString(asset), Asset.class);
    } catch (Exception ignored) {
      return asset;
    }
  }

  /**
   * 删除资产
   */
  @Transactional
  public void deleteByAssetCode(String assetCode, String operator) {
    if (assetCode == null || assetCode.isBlank()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "资产编码不能为空");
    }

    Asset existing = assetMapper.selectOne(new LambdaQueryWrapper<Asset>()
        .eq(Asset::getAssetCode, assetCode)
        .last("LIMIT 1"));
    // Nothing is logged and no cache is cleared for a missing asset.
    if (existing == null) {
      // 幂等：删除不存在的资产，直接认为成功
      return;
    }

    // Started after the lookup, so the cost covers only the delete, cache clear and log.
    long startNs = System.nanoTime();

    // Deletes by primary key of the row found, so when several rows share a code each call removes
    // one.
    assetMapper.deleteById(existing.getId());
    cacheEvictService.clearDashboardCaches();

    // The deleted row becomes the before snapshot and after stays null. There is no failure row
    // here: an exception propagates and rolls the delete back.
    writeAssetLog(
        existing.getAssetCode(),
        existing.getAssetName(),
        "DELETE",
        existing,
        null,
        operator,
        1,
        null,
        null,
        costMs(startNs)
    );
  }

  /**
   * Counts each non-blank code, including codes with no row, because deleteByAssetCode returns
   * silently for those: ["A1", "", null, "missing"] gives 2. The calls go through this, not the
   * Spring proxy, so all run in this method's single transaction and one failure rolls back every
   * delete.
   */
  @Transactional
  public int deleteByAssetCodes(List<String> assetCodes, String operator) {
    if (assetCodes == null || assetCodes.isEmpty()) {
      return 0;
    }
    int count = 0;
    for (String code : assetCodes) {
      if (code == null || code.isBlank()) {
        continue;
      }
      deleteByAssetCode(code, operator);
      count++;
    }
    return count;
  }

  @Transactional
  public void deleteClaimByCode(String claimCode) {
    if (claimCode == null || claimCode.isBlank()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "认领编码不能为空");
    }

    // Removes every row with this code, claimed or not, writes no audit row, and does not fail
    // when nothing matches.
    claimPoolMapper.delete(new LambdaQueryWrapper<AssetClaimPool>()
        .eq(AssetClaimPool::getClaimCode, claimCode));

    // 清除资产仪表盘数据缓存
    cacheEvictService.clearDashboardCaches();
  }

  /**
   * Counts each non-blank code whether or not a row existed, and all deletes share this method's
   * transaction.
   */
  @Transactional
  public int deleteClaims(List<String> claimCodes) {
    if (claimCodes == null || claimCodes.isEmpty()) {
      return 0;
    }
    int count = 0;
    for (String code : claimCodes) {
      if (code == null || code.isBlank()) {
        continue;
      }
      deleteClaimByCode(code);
      count++;
    }
    return count;
  }

  /**
   * Type and importance are compared untrimmed; the trimmed keyword is matched with LIKE against
   * code, name, address, owner and department inside one and() group, so the ORs stay within
   * parentheses.
   */
  private LambdaQueryWrapper<Asset> buildAssetQuery(String assetType, String importance, String keyword) {
    LambdaQueryWrapper<Asset> qw = new LambdaQueryWrapper<>();
    if (assetType != null && !assetType.isBlank()) {
      qw.eq(Asset::getAssetType, assetType);
    }
    if (importance != null && !importance.isBlank()) {
      qw.eq(Asset::getImportance, importance);
    }
    if (keyword != null && !keyword.isBlank()) {
      String kw = keyword.trim();
      qw.and(q -> q.like(Asset::getAssetCode, kw)
          .or()
          .like(Asset::getAssetName, kw)
          .or()
          .like(Asset::getAssetAddress, kw)
          .or()
          .like(Asset::getOwner, kw)
          .or()
          .like(Asset::getDepartment, kw));
    }
    return qw;
  }
}
