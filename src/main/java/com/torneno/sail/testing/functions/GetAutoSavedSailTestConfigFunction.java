/*
 * Reports the state held by a shared SailTestConfigAutoSaver through a zero-argument system
 * function. When the saver says an auto-saved config exists that has not yet been written, it
 * returns a map with the config, the test class and the save file. Otherwise it returns a null
 * map. The result depends on this function sharing the same saver instance that other code
 * updates.
 */
package com.torneno.sail.testing.functions;

import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ResourceBound;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.HashMap;
import java.util.Map;

@ResourceBound(ResourceBoundCategory.NON_IO_BOUND)
public class GetAutoSavedSailTestConfigFunction extends Function {
    public static final String FN_NAME = "getAutoSavedSailTestConfig";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final transient ExtendedDataTypeProvider typeProvider;

    /**
     * This is the shared saver whose state decides the result of each call.
     */
    private SailTestConfigAutoSaver sailTestConfigAutoSaver;

    public GetAutoSavedSailTestConfigFunction(ExtendedDataTypeProvider typeProvider,
        SailTestConfigAutoSaver sailTestConfigAutoSaver) {
        this.typeProvider = typeProvider;
        this.sailTestConfigAutoSaver = sailTestConfigAutoSaver;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 0, 0);

        // This is true only when an auto-saved config is set and differs from the last written
        // one.
        if (sailTestConfigAutoSaver.doesAutoSavedSailTestConfigExist()) {
            // The initial capacity of 3 matches the three keys put below.
            Map<String, Value> result = new HashMap<>(3);
            result.put("sailTestConfig",
                API.typedValueToValue(
                    this.sailTestConfigAutoSaver.getAutoSavedSailTestConfig().toTypedValue()));
            result.put("sailTestClass",
                Type.DICTIONARY.valueOf(this.sailTestConfigAutoSaver.getSailTestClass()));
            result.put("sailTestSaveFile",
                Type.DICTIONARY.valueOf(this.sailTestConfigAutoSaver.getSailTestSaveFile()));
            return Type.MAP.valueOf(ImmutableDictionary.of(result));
        }

        // A null map, rather than an empty one, tells callers there is no unwritten auto-save.
        return Type.MAP.nullValue();

    }
}
