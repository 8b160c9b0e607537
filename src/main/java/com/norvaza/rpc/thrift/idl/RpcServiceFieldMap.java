/*
 * Declares a package-private class with no fields, methods or constructors.
 */
package com.norvaza.rpc.thrift.idl;

class RpcServiceFieldMap {
}
