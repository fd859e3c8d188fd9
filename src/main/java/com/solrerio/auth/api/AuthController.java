/*
 * Handles login and current-user lookup. login finds the user by username and accepts only an
 * enabled account (enabled == 1) whose stored hash matches the submitted password. It times that
 * check and writes a login log row for both outcomes through writeLoginLog. Only then does it
 * either throw UNAUTHORIZED or issue a token via AuthTokenService. me returns the principal name
 * that Spring Security has already attached to the request, without reading the database.
 */
package com.solrerio.auth.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.auth.AuthTokenService;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.code.CodeGenerator;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.log.entity.LoginLog;
import com.solrerio.log.mapper.LoginLogMapper;
import com.solrerio.user.entity.SysUser;
import com.solrerio.user.mapper.SysUserMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.time.LocalDateTime;

import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证接口控制器。
 *
 * <p>提供登录获取 Token 与获取当前登录用户信息的能力，并在登录成功/失败时写入登录日志。</p>
 */
@RestController
@RequestMapping("/api/auth")
public class AuthController {

    private final SysUserMapper userMapper;
    private final PasswordEncoder passwordEncoder;
    private final AuthTokenService tokenService;
    private final LoginLogMapper loginLogMapper;
    private final CodeGenerator codeGenerator;

    public AuthController(SysUserMapper userMapper, PasswordEncoder passwordEncoder, AuthTokenService tokenService, LoginLogMapper loginLogMapper, CodeGenerator codeGenerator) {
        this.userMapper = userMapper;
        this.passwordEncoder = passwordEncoder;
        this.tokenService = tokenService;
        this.loginLogMapper = loginLogMapper;
        this.codeGenerator = codeGenerator;
    }

    public record LoginRequest(
            @NotBlank(message = "用户名不能为空") String username,
            @NotBlank(message = "密码不能为空") String password
    ) {}

    public record LoginResponse(String token) {}

    /**
     * 用户登录。
     *
     * @param request HTTP 请求体（JSON）
     * @param httpRequest HTTP 请求对象（用于记录 IP/UA 等登录日志字段）
     * @return 登录成功返回 Token，失败抛出 {@link BizException}
     */
    @PostMapping("/login")
    public ApiResponse<LoginResponse> login(@Valid @RequestBody LoginRequest request, HttpServletRequest httpRequest) {
        String username = request.username();
        String password = request.password();
        // Timing starts before the user query, so costMs covers both the database lookup and the
        // password hash comparison.
        long startNs = System.nanoTime();
        SysUser user = userMapper.selectOne(new LambdaQueryWrapper<SysUser>()
                .eq(SysUser::getUsername, username));
        // A missing user, a null or non-1 enabled flag and a wrong password all collapse into the
        // same false result, so the caller cannot tell them apart. Short-circuiting means matches
        // is never called for a missing or disabled user.
        boolean success = user != null
                && user.getEnabled() != null
                && user.getEnabled() == 1
                && passwordEncoder.matches(password, user.getPasswordHash());
        // Nanoseconds are divided down to whole milliseconds, e.g. 12,400,000 ns becomes 12.
        // Math.max keeps the value at zero or above before the cast to int.
        Integer costMs = (int) Math.max(0, (System.nanoTime() - startNs) / 1_000_000L);
        // The log row is written before the failure throw, so failed attempts are recorded as well
        // as successful ones; the error code and message stay null on success.
        writeLoginLog(username, success, success ? null : ErrorCode.UNAUTHORIZED.name(),
                success ? null : "用户名或密码错误", costMs, httpRequest);
        if (!success) {
            throw new BizException(ErrorCode.UNAUTHORIZED, "用户名或密码错误");
        }
        // user is non-null here because success could only be true after the null check above.
        String token = tokenService.issueToken(user.getUsername());
        return ApiResponse.ok(new LoginResponse(token));
    }

    public record MeResponse(String username) {}

    /**
     * 获取当前登录用户信息。
     *
     * @param authentication Spring Security 认证对象
     * @return 当前用户信息
     */
    @GetMapping("/me")
    public ApiResponse<MeResponse> me(Authentication authentication) {
        return ApiResponse.ok(new MeResponse(authentication.getName()));
    }

    /**
     * Builds one LoginLog row from the request's remote address, User-Agent header, HTTP method
     * and URI plus the outcome. success is stored as 1 or 0, and the log code comes from
     * CodeGenerator with the "LOG" argument.
     */
    private void writeLoginLog(String username, boolean success, String errorCode, String errorMessage, Integer costMs, HttpServletRequest request) {
        LoginLog log = new LoginLog();
        log.setLogCode(codeGenerator.generate("LOG"));
        log.setUsername(username);
        log.setIp(request.getRemoteAddr());
        log.setUserAgent(request.getHeader("User-Agent"));
        log.setRequestMethod(request.getMethod());
        log.setRequestPath(request.getRequestURI());
        log.setCostMs(costMs);
        log.setSuccess(success ? 1 : 0);
        log.setErrorCode(errorCode);
        log.setErrorMessage(errorMessage);
        log.setCreatedAt(LocalDateTime.now());
        loginLogMapper.insert(log);
    }
}
