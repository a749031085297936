package com.velmetia.ocl.functions;

import com.velmetia.codegen.util.TextUtil;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.feature.Converter;
import com.velmetia.obf.feature.FeatureModuleType;
import com.velmetia.obf.feature.FunctionCheck;
import com.velmetia.obf.template.TemplateKey;
import com.velmetia.obf.types.TypeServices;

import java.util.List;

public class ToFirstUpperFunction extends FeatureModuleType {

    private static final long serialVersionUID = 1L;

    public static final class FirstUpperConverter implements Converter {

        private static final long serialVersionUID = 1L;

        @Override
        public String convert(String targetExpressionCode) {
            return TextUtil.toFirstUpper(targetExpressionCode);
        }

    }

    /**
     * FirstUpperConverter has no fields, so getConverter hands out this one instance every time.
     */
    private static final Converter firstUpperConverter = new FirstUpperConverter();

    public ToFirstUpperFunction() {
        super(TypeServices.getInstance().getTypeSystem().getStringType(), "toFirstUpper", new Object[] {});
    }

    @Override
    public Converter getConverter() {
        return firstUpperConverter;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public boolean hasTargetOperand() {
        return true;
    }

    @Override
    public Operand getTargetOperand(ExpressionNode ref) {
        return ref.getTarget();
    }

    /**
     * Both factories build a generic ConverterCheck; this function adds only its converter.
     */
    @Override
    public FunctionCheck createCheck(Operand function, TemplateKey parentKey, List<Converter> afterConverters) {
        return new ConverterCheck(this, function, parentKey, afterConverters);
    }

    @Override
    public FunctionCheck createTargetsCheck(List<Operand> targets, TemplateKey parentKey, List<Converter> afterConverters) {
        return new ConverterCheck(this, targets, parentKey, afterConverters);
    }

    /**
     * The operand is kept as it is, whether or not it will be replaced by a list.
     */
    @Override
    public Operand getReplacedOperand(Operand ref, boolean willBeReplacedByList) {
        return ref;
    }

}
