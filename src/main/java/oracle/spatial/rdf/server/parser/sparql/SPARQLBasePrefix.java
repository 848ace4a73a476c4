package oracle.spatial.rdf.server.parser.sparql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base IRI set by a BASE declaration (SPARQL, Turtle), against which relative IRIs are
 * resolved as RFC 3986 section 5.2 describes. IRIs are handled bare, without angle brackets.
 */
public class SPARQLBasePrefix
{
  /**
   * The component split of RFC 3986 appendix B: group 2 scheme, 4 authority, 5 path, 7 query, 9
   * fragment. A group that did not match is null, which tells an absent part from an empty one.
   */
  private static final Pattern IRI_PARTS =
    Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?$",
                    Pattern.DOTALL);

  /**
   * Null until setBaseURI is called; while null, getExtendedURI returns its argument unchanged.
   */
  private String baseURI;

  public SPARQLBasePrefix()
  {
    baseURI = null;
  }

  public void setBaseURI(String baseURI)
  {
    this.baseURI = baseURI;
  }

  public String getBaseURI()
  {
    return baseURI;
  }

  /**
   * Resolves rel against the base IRI (RFC 3986, 5.2.2 with the strict parser). An IRI with a
   * scheme only loses its dot segments; with no base set, rel is returned unchanged.
   */
  public String getExtendedURI(String rel)
  {
    if (rel == null || baseURI == null)
      return rel;

    Matcher r = IRI_PARTS.matcher(rel);
    Matcher b = IRI_PARTS.matcher(baseURI);
    if (!r.matches() || !b.matches())
      return rel;

    String scheme, authority, path, query;
    // The fragment always comes from rel, never from the base.
    String fragment = r.group(9);

    // rel has its own scheme, so it is taken whole and only its path is normalized.
    if (r.group(2) != null)
    {
      scheme = r.group(2);
      authority = r.group(4);
      path = removeDotSegments(r.group(5));
      query = r.group(7);
    }
    else
    {
      // A reference starting with "//" takes only its scheme from the base.
      if (r.group(4) != null)
      {
        authority = r.group(4);
        path = removeDotSegments(r.group(5));
        query = r.group(7);
      }
      else
      {
        if (r.group(5).length() == 0)
        {
          path = b.group(5);
          query = (r.group(7) != null) ? r.group(7) : b.group(7);
        }
        else
        {
          if (r.group(5).startsWith("/"))
            path = removeDotSegments(r.group(5));
          else
            path = removeDotSegments(merge(b.group(4), b.group(5), r.group(5)));
          query = r.group(7);
        }
        // In both relative-path cases the authority comes from the base.
        authority = b.group(4);
      }
      scheme = b.group(2);
    }

    // 5.3: recompose the components
    StringBuilder sb = new StringBuilder();
    if (scheme != null)
      sb.append(scheme).append(':');
    if (authority != null)
      sb.append("//").append(authority);
    sb.append(path);
    if (query != null)
      sb.append('?').append(query);
    if (fragment != null)
      sb.append('#').append(fragment);
    return sb.toString();
  }

  /**
   * 5.2.3: a base with an authority and an empty path gives "/" + rel; otherwise rel replaces the
   * last segment of the base path.
   */
  private static String merge(String baseAuthority, String basePath, String relPath)
  {
    if (baseAuthority != null && basePath.length() == 0)
      return "/" + relPath;
    // With no "/" in the base path, last is -1 and the whole base path is dropped: "a" with "g"
    // gives "g".
    int last = basePath.lastIndexOf('/');
    return basePath.substring(0, last + 1) + relPath;
  }

  /**
   * 5.2.4: removes the "." and ".." segments of a path, e.g. "/a/b/c/./../../g" gives "/a/g".
   */
  static String removeDotSegments(String path)
  {
    String in = path;
    StringBuilder out = new StringBuilder();
    // Each pass shortens the input or moves part of it out, so the loop ends.
    while (in.length() > 0)
    {
      // Leading "../" and "./" have nothing above them to pop, so they are just dropped.
      if (in.startsWith("../"))
        in = in.substring(3);
      else if (in.startsWith("./"))
        in = in.substring(2);
      else if (in.startsWith("/./"))
        in = in.substring(2);
      else if (in.equals("/."))
        in = "/";
      else if (in.startsWith("/../") || in.equals("/.."))
      {
        in = "/" + in.substring(in.equals("/..") ? 3 : 4);
        // Pops the last output segment with its "/"; an empty output stays empty, so "/../a" gives
        // "/a".
        int last = out.lastIndexOf("/");
        out.setLength(last < 0 ? 0 : last);
      }
      else if (in.equals(".") || in.equals(".."))
        in = "";
      else
      {
        // move the first segment, with its leading "/" if any, to the output
        int next = in.indexOf('/', in.startsWith("/") ? 1 : 0);
        if (next < 0)
          next = in.length();
        out.append(in, 0, next);
        in = in.substring(next);
      }
    }
    return out.toString();
  }
}
