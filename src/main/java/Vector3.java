/**
 * Three-component integer vector whose values are fixed-point numbers handled through Fixed's mul,
 * div and sqrt. The static helpers write into a target argument instead of allocating, so callers
 * reuse preallocated vectors; the target may be one of the operands, since each component is read
 * before it is written.
 */
public class Vector3 {
	public int x ;
	public int y ;
	public int z ;
	
	public Vector3( Vector3 v)
	{
		this.x = v.x ;  this.y = v.y ; this.z = v.z;
	}
	public Vector3( int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	public Vector3() {
	}
	
	public static void add(Vector3 target, Vector3 sp1, Vector3 sp2)
	{
		target.x = sp1.x + sp2.x ;
		target.y = sp1.y + sp2.y ;
		target.z = sp1.z + sp2.z ;
	}

	public static int length(Vector3 sp)
	{
		int x2 = Fixed.mul( sp.x, sp.x) + Fixed.mul( sp.y, sp.y) + Fixed.mul( sp.z, sp.z) ;

		return Fixed.sqrt(x2);

	}
	
	public static void set(Vector3 target, Vector3 source)
	{
		target.x = source.x ;
		target.y = source.y ;
		target.z = source.z ;
	}
	
	public static void normalize(Vector3 n, Vector3 sp1)
	{
		int len = Vector3.length(sp1);
	
		n.x = Fixed.div(sp1.x, len);
		n.y = Fixed.div(sp1.y, len);
		n.z = Fixed.div(sp1.z, len);

	}

	public static void scale(Vector3 target, Vector3 sp1, int sp2)
	{
		
		target.x = Fixed.mul( sp1.x, sp2 ) ;
		target.y = Fixed.mul( sp1.y, sp2 ) ;
		target.z = Fixed.mul( sp1.z, sp2 ) ;
		
	}
	public static void subtract(Vector3 target, Vector3 sp1, Vector3 sp2)
	{
		
		target.x = sp1.x - sp2.x ;
		target.y = sp1.y - sp2.y ;
		target.z = sp1.z - sp2.z;
	}


}
