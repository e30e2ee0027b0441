/*
 * Wraps the egit GitHub client to create, update, list and download files in the repositories of
 * the user named in the credentials. Every repository path is built from client.getUser(), so the
 * constructor's username also acts as the owner. Uploads send Base64 content to the contents
 * endpoint, and updates need the blob sha that getSha reads. listFiles returns API paths in the
 * same form downloadFile accepts. Failures are never thrown: each method maps any exception to
 * false, null or ERROR.
 */
package com.evdator.videoAssist;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryContents;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.service.ContentsService;
import org.eclipse.egit.github.core.service.RepositoryService;
import org.eclipse.egit.github.core.util.EncodingUtils;

public class GitHub {

    private final RepositoryService repositoryService;
    private final ContentsService contentService;
    private final GitHubClient client;

    /**
     * Status codes returned by repositoryExists.
     */
    public static final int EXISTS = 0x100;
    public static final int ERROR = 0x101;
    public static final int NOTFOUND = 0x102;

    /**
     * api is the API's address, "https://api.github.com" for GitHub itself; any other host is
     * addressed under /api/v3 as GitHub Enterprise is.
     */
    public GitHub(String api, String username, String password) {
        // Host, port and scheme go to GitHubClient; getPort gives -1 when the api string has no
        // explicit port.
        URI uri = URI.create(api);
        client = new GitHubClient(uri.getHost(), uri.getPort(), uri.getScheme());
        client.setCredentials(username, password);
        contentService = new ContentsService(client);
        repositoryService = new RepositoryService(client);
    }

    /**
     * Creates a file with commit message "created <path>"; without a sha, GitHub refuses paths
     * that already exist, and that refusal shows up here only as false.
     */
    public boolean uploadFile(String repositoryName, String path, String contents) {
        try {
            // Example: repository "notes" and path "a/b.xml" give
            // "/repos/<user>/notes/contents/a/b.xml".
            final String resource = "/repos/" + client.getUser() + "/" + repositoryName + "/contents";
            final String filePath = resource + "/" + path;

            final Map<String, String> body = new HashMap<>();
            body.put("message", "created " + path);
            body.put("path", path);
            body.put("content", EncodingUtils.toBase64(contents));
            client.put(filePath, body, null);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Update variant: sha must be the current blob sha of the file, such as getSha returns; a
     * stale or wrong sha makes the PUT fail and the method return false.
     */
    public boolean uploadFile(String repositoryName, String path, String contents, String sha) {
        try {
            final String resource = "/repos/" + client.getUser() + "/" + repositoryName + "/contents";
            final String filePath = resource + "/" + path;

            final Map<String, String> body = new HashMap<>();
            body.put("message", "update " + path);
            body.put("path", path);
            body.put("sha", sha);
            body.put("content", EncodingUtils.toBase64(contents));
            client.put(filePath, body, null);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A file path lists as one entry, whose sha is returned; a failed lookup, an empty result or a
     * listing of several entries gives null.
     */
    String getSha(String repositoryName, String path) {
        List<RepositoryContents> files = getContentList(repositoryName, path);
        if (files == null || files.size() == 0 || files.size() > 1)
            return null;

        RepositoryContents content = files.get(0);
        return content.getSha();
    }

    /**
     * uri is an API path such as listFiles returns; the response maps to RepositoryContents, whose
     * Base64 content is decoded with the platform default charset. Any failure returns null.
     */
    public String downloadFile(String uri) {
        try {
            final GitHubRequest request = new GitHubRequest();
            request.setUri(uri);
            request.setType(RepositoryContents.class);
            final RepositoryContents contents = (RepositoryContents) client.get(request).getBody();

            return new String(EncodingUtils.fromBase64(contents.getContent()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches the repository, then its contents at path; a null path, as listFiles passes, lists
     * the root.
     */
    public List<RepositoryContents> getContentList(String repositoryName, String path) {
        try {
            Repository repo = repositoryService.getRepository(client.getUser(), repositoryName);
            return contentService.getContents(repo, path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks the whole tree depth-first and returns an API path for every file; null only when the
     * repository lookup itself fails.
     */
    public ArrayList<String> listFiles(String repositoryName) {
        ArrayList<String> files = new ArrayList<>();
        try {
            Repository repo = repositoryService.getRepository(client.getUser(), repositoryName);
            internalListFiles(contentService, repo, null, files);
            return files;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Behaves exactly like listFiles.
     */
    public ArrayList<String> listFiles1(String repositoryName) {
        ArrayList<String> files = new ArrayList<>();
        try {
            Repository repo = repositoryService.getRepository(client.getUser(), repositoryName);
            internalListFiles(contentService, repo, null, files);
            return files;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false on any failure, for example when the name is already taken.
     */
    public boolean createRepository(String name, String description) {
        Repository repository = new Repository();
        repository.setName(name);
        repository.setDescription(description);

        try {
            repositoryService.createRepository(repository);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps only repositories with both a name and a description, each as a map with keys "name"
     * and "description"; null on request failure.
     */
    public ArrayList<Map<String, String>> listRepositories() {
        ArrayList<Map<String, String>> result = new ArrayList<> ();
        try {
            List<Repository> repos = repositoryService.getRepositories();

            for (Repository repo : repos) {
                if (repo.getName() == null || repo.getDescription() == null)
                    continue;

                Map<String, String> entry = new HashMap<>();
                entry.put("name", repo.getName());
                entry.put("description", repo.getDescription());
                result.add(entry);
            }
            return result;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches names exactly and case-sensitively; repositories without a description are skipped,
     * so such a repository reports NOTFOUND.
     */
    public int repositoryExists(String name) {
        try {
            List<Repository> repos = repositoryService.getRepositories();

            for (Repository repo : repos) {
                if (repo.getName() == null || repo.getDescription() == null)
                    continue;

                if (repo.getName().contentEquals(name)) {
                    return EXISTS;
                }
            }
            return NOTFOUND;

        } catch (Exception e) {
            return ERROR;
        }
    }

    /**
     * Recurses into "dir" entries and records "file" entries, skipping every other type; a failure
     * deep in one branch ends only that branch, and paths already added stay in files.
     */
    private boolean internalListFiles(ContentsService contentsService, Repository repo, String path, ArrayList<String> files){
        try {
            final List<RepositoryContents> contents = contentsService.getContents(repo, path);
            for (RepositoryContents content : contents) {
                final String type = content.getType();
                if ("dir".equals(type)) {
                    internalListFiles(contentsService, repo, content.getPath(), files);
                } else if ("file".equals(type)) {
                    // generateId gives "owner/name", so an entry reads like
                    // "/repos/owner/name/contents/dir/file.txt".
                    files.add("/repos/" + repo.generateId() + "/contents/" + content.getPath());
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
