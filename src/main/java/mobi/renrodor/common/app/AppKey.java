/*
 * Value key for an app made of package name and version code, with equals and hashCode over both
 * fields so keys work in hash-based collections.
 */
package mobi.renrodor.common.app;

public class AppKey
{
	public AppKey(String packageName, Integer versionCode)
	{
		this.packageName = packageName;
		this.versionCode = versionCode;
	}

	private String	packageName;
	private Integer	versionCode;

	public static AppKey fromAppInfo(AppInfo ai)
	{
		return new AppKey(ai.getPackageName(), ai.getVersionCode());
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof AppKey)) return false;
		AppKey appKey = (AppKey) o;
		// Both fields must be non-null, since equals and hashCode call methods on them directly.
		if (!packageName.equals(appKey.packageName)) return false;
		return versionCode.equals(appKey.versionCode);
	}

	@Override
	public int hashCode()
	{
		int result = packageName.hashCode();
		result = 31 * result + versionCode.hashCode();
		return result;
	}
}
