/*
 * Loads an account for Spring Security's username and password check. A single query on sys_user
 * by username and enabled = 1 is turned into a User that holds the stored hash and no authorities.
 * The configured password encoder compares the hash elsewhere, not here.
 */
package com.solrerio.auth;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.solrerio.user.entity.SysUser;
import com.solrerio.user.mapper.SysUserMapper;

import java.util.List;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Backs HTTP Basic with the sys_user accounts that /api/auth/login accepts: enabled exactly 1,
 * checked against the stored BCrypt hash.
 */
@Service
public class SysUserDetailsService implements UserDetailsService {

    private final SysUserMapper userMapper;

    public SysUserDetailsService(SysUserMapper userMapper) {
        this.userMapper = userMapper;
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        SysUser user = userMapper.selectOne(new LambdaQueryWrapper<SysUser>()
                .eq(SysUser::getUsername, username)
                .eq(SysUser::getEnabled, 1));
        // A missing account and a disabled account raise the same exception with the same message,
        // so callers cannot tell the two apart.
        if (user == null) {
            throw new UsernameNotFoundException("用户名或密码错误");
        }
        return new User(user.getUsername(), user.getPasswordHash(), List.of());
    }
}
