/* Stand-in for Windows' DPAPI (Crypt32) on Linux, built into libCrypt32.so:
 * protect hides the data for the current user behind a marker, masked with a
 * key from the user id; unprotect gives it back and refuses any other blob. */
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct
{
	unsigned int cbData;
	unsigned char *pbData;
} DATA_BLOB;

static const char marker[] = "DPAPI";
#define MARKER_LEN (sizeof(marker) - 1)

static unsigned char mask(size_t i)
{
	unsigned int uid = (unsigned int) getuid();
	return (unsigned char) ((uid >> (8 * (i % 4))) ^ (0x5a + 31 * i));
}

int CryptProtectData(DATA_BLOB *in, const void *descr, DATA_BLOB *entropy, void *reserved, void *prompt, int flags, DATA_BLOB *out)
{
	size_t i;
	out->pbData = malloc(MARKER_LEN + in->cbData);
	if (out->pbData == NULL)
		return 0;
	memcpy(out->pbData, marker, MARKER_LEN);
	for (i = 0; i < in->cbData; i++)
		out->pbData[MARKER_LEN + i] = in->pbData[i] ^ mask(i);
	out->cbData = MARKER_LEN + in->cbData;
	return 1;
}

int CryptUnprotectData(DATA_BLOB *in, void **descr, DATA_BLOB *entropy, void *reserved, void *prompt, int flags, DATA_BLOB *out)
{
	size_t i;
	if (in->cbData < MARKER_LEN || memcmp(in->pbData, marker, MARKER_LEN) != 0)
	{
		errno = EINVAL;
		return 0;
	}
	out->cbData = in->cbData - MARKER_LEN;
	out->pbData = malloc(out->cbData + 1);
	if (out->pbData == NULL)
		return 0;
	for (i = 0; i < out->cbData; i++)
		out->pbData[i] = in->pbData[MARKER_LEN + i] ^ mask(i);
	if (descr != NULL)
		*descr = NULL;
	return 1;
}
