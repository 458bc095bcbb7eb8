/**
 * The resources one scene holds, by path.
 */
final class ResourceTable
{
    private String[] paths;

    ResourceTable(String[] paths)
    {
        this.paths = paths;
    }

    // the place of path in the scene, or -1 when the scene does not hold it
    int indexOf(String path)
    {
        for (int i = 0; i < paths.length; i++)
        {
            // First match wins. Entries must not be null, and a null path gives -1.
            if (paths[i].equals(path))
            {
                return i;
            }
        }
        return -1;
    }
}
