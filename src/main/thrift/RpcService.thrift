namespace java com.norvaza.rpc.thrift.idl

service RpcService {
	string callObject(1: string invoker, 2: string param)
	string callList(1: string invoker, 2: string param)
	i64 ping()
}
