/*
 * Lets the authenticated caller change their own password. The username comes from Authentication
 * rather than the request body, so only the caller's own row is looked up and changed. The old
 * password must match the stored hash, and the new one must be at least 6 characters, before the
 * new hash is written with updateById.
 */
package com.solrerio.auth.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.common.api.ApiResponse;
import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;
import com.solrerio.user.entity.SysUser;
import com.solrerio.user.mapper.SysUserMapper;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.time.LocalDateTime;

import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
public class PasswordController {

    private final SysUserMapper userMapper;
    private final PasswordEncoder passwordEncoder;

    public PasswordController(SysUserMapper userMapper, PasswordEncoder passwordEncoder) {
        this.userMapper = userMapper;
        this.passwordEncoder = passwordEncoder;
    }

    public record ChangePasswordRequest(
            @NotBlank(message = "旧密码不能为空") String oldPassword,
            @NotBlank(message = "新密码不能为空") String newPassword
    ) {}

    @PostMapping("/change-password")
    public ApiResponse<Void> changePassword(@Valid @RequestBody ChangePasswordRequest request, Authentication authentication) {
        String username = authentication.getName();
        SysUser user = userMapper.selectOne(new LambdaQueryWrapper<SysUser>()
                .eq(SysUser::getUsername, username));
        // An authenticated name with no matching row is reported as NOT_FOUND instead of failing
        // later on a null user.
        if (user == null) {
            throw new BizException(ErrorCode.NOT_FOUND, "用户不存在");
        }
        // The old password is checked before the length rule, so a wrong old password is reported
        // even when the new one is also too short.
        if (!passwordEncoder.matches(request.oldPassword(), user.getPasswordHash())) {
            throw new BizException(ErrorCode.BAD_REQUEST, "旧密码错误");
        }
        // Length counts chars, so "abcde" fails while "abcdef" passes; blank input has already
        // been rejected by @NotBlank.
        if (request.newPassword().length() < 6) {
            throw new BizException(ErrorCode.BAD_REQUEST, "新密码长度至少 6 位");
        }
        // Only the encoded hash is stored, and updatedAt is set here by hand before updateById
        // writes the row.
        user.setPasswordHash(passwordEncoder.encode(request.newPassword()));
        user.setUpdatedAt(LocalDateTime.now());
        userMapper.updateById(user);
        return ApiResponse.ok(null);
    }
}
