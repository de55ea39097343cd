/*
 * Wraps Jedis so the rest of the program issues static Redis commands without knowing whether it
 * talks to one server or a cluster. The static initializer reads settings and lets cached runtime
 * parameters of category Redis override them. It then builds either a JedisPool or a JedisCluster
 * and checks that a connection can be obtained before setting the enabled flag. Each command
 * method gets a handle from getConnection, dispatches on its runtime type to the matching Jedis
 * call, and in finally passes it to close, which returns pooled connections and leaves the shared
 * cluster open.
 */
package antu.redis;

import antu.SpringUtil;
import antu.runtime.ParmsHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisClient{
	/**
	 * At most one of jedisPool and jedisCluster is built, chosen by whether redis.address lists
	 * several nodes; getConnection tries the pool first.
	 */
	private static JedisPool jedisPool =null;
	private static JedisCluster jedisCluster =null;
	/**
	 * Becomes true only when every step of the static initializer, including the test connection,
	 * completes without an exception.
	 */
	private static boolean redisEnabled=false;
	
    static { 
    	try {
    		Map<String,String> props =  SpringUtil.getSpringBootSettings().getAll();
    		// Values from the cached Redis category overwrite same-named settings in props, so
    		// they take effect only if ParmsHandler.parms was filled before this class is first
    		// loaded; otherwise props is used unchanged.
    		ParmsHandler.setValue("Redis", props);
        	String addr = props.get("redis.address");
        	// An absent or empty redis.address leaves both handles null and Redis disabled,
        	// without any error.
        	if(addr!=null&&!addr.equals("")) {
	        	// redis.maxWaitMillis, redis.minIdle and redis.maxTotal must be present integers:
	        	// a missing one makes parseInt throw, the catch below prints it, and Redis stays
	        	// disabled.
	        	int maxWaitMillis = Integer.parseInt(props.get("redis.maxWaitMillis"));
	        	String password = props.get("redis.password");
	        	JedisPoolConfig config = new JedisPoolConfig();
	        	// Because the pool blocks when exhausted, a borrower waits up to maxWaitMillis for
	        	// a free connection once maxTotal are in use, and testOnBorrow validates each
	        	// connection before it is handed out.
	        	config.setBlockWhenExhausted(true);
	        	config.setEvictionPolicyClassName("org.apache.commons.pool2.impl.DefaultEvictionPolicy");
	        	config.setJmxEnabled(true);
	        	config.setMinIdle(Integer.parseInt(props.get("redis.minIdle")));
	        	config.setMaxTotal(Integer.parseInt(props.get("redis.maxTotal")));
	        	config.setMaxWaitMillis(maxWaitMillis);
	        	config.setTestOnBorrow(true);
	
	        	// A comma selects cluster mode: h1:7000,h2:7001 yields two HostAndPort seeds,
	        	// while h1:6379 yields a single pool to host h1 on port 6379; an entry without a
	        	// port fails on the missing array index.
	        	if(addr.contains(",")){  
	        		Set<HostAndPort> hostAndPortsSet = new HashSet<HostAndPort>();
	        		String[] hostAndPorts =  addr.split(",");
	        		for(String hostAndPort:hostAndPorts)
	        			hostAndPortsSet.add(new HostAndPort(hostAndPort.split(":")[0],Integer.parseInt(hostAndPort.split(":")[1])));
	        		// maxWaitMillis serves as both the connection and the socket timeout, and 5 is
	        		// the maximum number of attempts per command.
	        		jedisCluster = new JedisCluster(hostAndPortsSet, maxWaitMillis, maxWaitMillis, 5, password, config);
	        	}else{
	        		jedisPool =  new JedisPool(config,addr.split(":")[0],Integer.parseInt(addr.split(":")[1]),maxWaitMillis,password);
	        	}
	        	
	        	// Borrowing and returning one connection shows the pool can reach the server
	        	// before Redis is marked enabled; in cluster mode getConnection just returns the
	        	// existing object.
	        	close(getConnection());
	        	
	        	redisEnabled = true;
        	}
    	}catch(Exception ex){
    		// A failure is only printed, so class loading does not fail here; callers learn of it
    		// through isEnabled returning false.
    		ex.printStackTrace();	
    	}
    }
    
    public static boolean isEnabled() {
    	return redisEnabled;
    }
	
	/**
	 * Being synchronized, concurrent callers obtain handles one at a time. A pooled Jedis returned
	 * here belongs to the caller and must go back through close, while the cluster object is
	 * shared and returned as is. Throws when neither handle exists, as happens when no address was
	 * configured.
	 */
	private synchronized static Object getConnection() throws Exception {
		try {
			if(jedisPool!=null) {
				return jedisPool.getResource();
			}else {
				if(jedisCluster==null) throw new Exception("获取缓存服务连接失败");
				return jedisCluster;
			}
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Only a Jedis is closed, which hands it back to its pool; the cluster and null are ignored.
	 * An error while closing is printed rather than thrown, so it cannot replace the command's
	 * result or exception in the callers' finally blocks.
	 */
	private static void close(Object jedis){
		try {
			if(jedis instanceof Jedis) ((Jedis)jedis).close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the keys that match a glob pattern such as user:*, taken from the single server or
	 * from all cluster nodes.
	 */
	public static Set<String> keys(String pattern) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).keys(pattern);
			else if(jedis instanceof JedisCluster) {
				// A cluster has no KEYS of its own: each node is asked and the answers are joined.
				Set<String> keys = new HashSet<String>();
				// Each node connection is borrowed in try-with-resources, so it is returned even
				// if KEYS fails; the HashSet keeps a key reported by more than one node only once.
				for(JedisPool node:((JedisCluster)jedis).getClusterNodes().values())
					try(Jedis nodeJedis = node.getResource()){ keys.addAll(nodeJedis.keys(pattern)); }
				return keys;
			}
			else return null;
		}catch(Exception ex){
			throw ex;
		}finally{
			// Runs on success and on error alike, so a pooled connection is returned after every
			// command.
			close(jedis);
		}	
	}
	
	public static boolean exists(String key) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).exists(key);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).exists(key);
			else return false;
		}catch(Exception ex){
			throw ex;
		}finally{
			close(jedis);
		}	
	}
	
	public static boolean hexists(String key, String field) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).hexists(key, field);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).hexists(key, field);
			else return false;
		}catch(Exception ex){
			throw ex;
		}finally{
			close(jedis);
		}	
	}
	
	/**
	 * Returns how many of the given keys existed and were removed; the byte[] overload below does
	 * the same for binary keys.
	 */
	public static long del(String... keys) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).del(keys);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).del(keys);
			else return -1L;
		}catch(Exception ex){
			throw ex;
		}finally{
			close(jedis);
		}	
	}
	
	public static long del(byte[]... keys) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).del(keys);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).del(keys);
			else return -1L;
		}catch(Exception ex){
			throw ex;
		}finally{
			close(jedis);
		}	
	}
	
	public static long hdel(String key, String... fields) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).hdel(key, fields);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).hdel(key, fields);
			else return -1L;
		}catch(Exception ex){
			throw ex;
		}finally{
			close(jedis);
		}	
	}
	
	/**
	 * Returns null when the key does not exist.
	 */
	public static String get(String key) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).get(key);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).get(key);
			else return null;
		}catch(Exception e){
			throw e;
		}finally {		
			close(jedis);
		}
	}
	
	/**
	 * Overwrites any existing value and clears its expiry, returning the server's status reply.
	 */
	public static String set(String key,String value) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).set(key,value);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).set(key,value);
			else return null;
		}catch(Exception e){
			throw e;
		}finally {		
			close(jedis);
		}	
	}
	
	public static String set(byte[] key,byte[] value) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).set(key,value);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).set(key,value);
			else return null;
		}catch(Exception e){
			throw e;
		}finally{
			close(jedis);
		}	
	}
	
	public static byte[] get(byte[] key) throws Exception {
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).get(key);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).get(key);
			else return null;
		}catch(Exception e){
			throw e;
		}finally{
			close(jedis);
		}	
	}
	
	/**
	 * Returns 1 when the key was created and 0 when it already existed and was left unchanged.
	 */
	public static long setnx(String key,String value) throws Exception
	{
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).setnx(key,value);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).setnx(key,value);
			else return -1L;
		}catch(Exception e){
			throw e;
		}finally{
			close(jedis);
		}	
	}
	
	/**
	 * Creates the key if it is absent and returns the string length after appending; for example,
	 * appending bc to a value a returns 3.
	 */
	public static long append(String key,String value) throws Exception
	{
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).append(key,value);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).append(key,value);
			else return -1L;
		}catch(Exception e){
			throw e;
		}finally {
			close(jedis);
		}	
	}
	
	public static String hget(String key,String field) throws Exception
	{
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).hget(key,field);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).hget(key,field);
			else return null;
		}catch(Exception e){
			throw e;
		}finally {
			close(jedis);
		}	
	}
	
	/**
	 * Returns 1 when the field is new in the hash and 0 when an existing value was replaced.
	 */
	public static long hset(String key,String field,String values) throws Exception
	{
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).hset(key,field,values);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).hset(key,field,values);
			else return -1L;
		}catch(Exception e){
			throw e;
		}finally{
			close(jedis);
		}
	}
	
	public static String hmset(String key,Map<String,String> map) throws Exception 
	{
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).hmset(key,map);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).hmset(key,map);
			else return null;
		}catch(Exception e){
			throw e;
		}finally {
			close(jedis);
		}	
	}
	
	/**
	 * The returned list follows the order of the requested fields, with null for any field or key
	 * that is absent.
	 */
	public static List hmget(String key,String... field) throws Exception
	{
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).hmget(key,field);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).hmget(key,field);
			else return null;
		}catch(Exception e){
			throw e;
		}finally{
			close(jedis);
		}
	}
	
	public static Map<String,String> hgetAll(String key) throws Exception 
	{
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).hgetAll(key);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).hgetAll(key);
			else return null;
		}catch(Exception e){
			throw e;
		}finally {
			close(jedis);
		}
	}
	
	/**
	 * Returns 1 when a timeout was set and 0 when the key does not exist; expireAt below takes an
	 * absolute Unix time in seconds instead of a duration.
	 */
	public static Long expire(String key,int seconds) throws Exception 
	{
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).expire(key,seconds);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).expire(key,seconds);
			else return null;
		}catch(Exception e){
			throw e;
		}finally{
			close(jedis);
		}	
	}
	
	public static Long expireAt(String key,long unixTime) throws Exception{
		Object jedis = null;
		try {
			jedis = getConnection();
			if(jedis instanceof Jedis) return ((Jedis)jedis).expireAt(key,unixTime);
			else if(jedis instanceof JedisCluster) return ((JedisCluster)jedis).expireAt(key,unixTime);
			else return null;
		}catch(Exception e){
			throw e;
		}finally{
			close(jedis);
		}	
	}
}
