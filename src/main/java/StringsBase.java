// base of the localised string table (LocalStrings)
public abstract class StringsBase
{
}
