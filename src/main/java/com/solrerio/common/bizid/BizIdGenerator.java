/*
 * Spring component, marked deprecated, that passes the prefix unchanged to CodeGenerator and
 * returns whatever code it produces.
 */
package com.solrerio.common.bizid;

import com.solrerio.common.code.CodeGenerator;

import org.springframework.stereotype.Component;

@Component
@Deprecated
public class BizIdGenerator {
    private final CodeGenerator codeGenerator;

    public BizIdGenerator(CodeGenerator codeGenerator) {
        this.codeGenerator = codeGenerator;
    }

    public String generate(String prefix) {
        return codeGenerator.generate(prefix);
    }
}
