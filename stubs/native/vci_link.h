/*
 * Part of the native stand-ins (stubs/native): finds the VCI link of the engine stand-in. libdraronex_r27d
 * (MyExport) holds the connection to the VCI and exports draronex_vci_query, which sends a command line and
 * reads the answer line; the other stand-ins look it up among the libraries loaded in the process.
 */
#include <dlfcn.h>
#include <limits.h>
#include <link.h>
#include <stdio.h>
#include <string.h>

typedef int (*query_fn)(const char *cmd, char *out, int size);

static int find_lib(struct dl_phdr_info *info, size_t size, void *data) {
    if (info->dlpi_name && strstr(info->dlpi_name, "libdraronex_r27d")) {
        snprintf(data, PATH_MAX, "%s", info->dlpi_name);
        return 1;
    }
    return 0;
}

static query_fn vci_query_fn(void) {
    char path[PATH_MAX] = "";
    dl_iterate_phdr(find_lib, path);
    if (!path[0]) return NULL;
    void *h = dlopen(path, RTLD_LAZY | RTLD_NOLOAD);
    return h ? (query_fn) dlsym(h, "draronex_vci_query") : NULL;
}
