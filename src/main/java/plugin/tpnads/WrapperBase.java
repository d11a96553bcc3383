/*
 * addFunctions appends to a list that the caller supplies, so several wrappers can fill one
 * module's function list. discardReferences drops the wrapper's stored Lua callbacks.
 */
package plugin.tpnads;

import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

/**
 * One ad type of a network, bridged to Lua: it adds its functions to the network's module and
 * drops its Lua callbacks when the activity is destroyed.
 */
public interface WrapperBase {
    void addFunctions(ArrayList<NamedJavaFunction> functionList);

    void discardReferences();
}
