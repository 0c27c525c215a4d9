/*
 * The JNI library PatchUpdate: applies a patch in the BSDIFF40 format to an old file.
 *
 * Patch layout: a 32-byte header ("BSDIFF40", the compressed length of the control block, the
 * compressed length of the diff block, the size of the new file, each length an 8-byte
 * sign-magnitude little-endian integer), then the control, diff and extra blocks, each compressed
 * with bzip2. The control block is a list of triples (x, y, z): add x bytes of the diff block to x
 * bytes of the old file, copy y bytes of the extra block, then move the old file's position by z.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	bz_stream stream;
	int open;
	int end;
} block_reader;

static int64_t read_offset(const unsigned char *buf) {
	int64_t y = buf[7] & 0x7F;
	int i;
	for (i = 6; i >= 0; i--) {
		y = y * 256 + buf[i];
	}
	return (buf[7] & 0x80) ? -y : y;
}

static int block_open(block_reader *r, unsigned char *data, int64_t length) {
	memset(r, 0, sizeof(*r));
	if (length < 0 || length > UINT32_MAX) {
		return -1;
	}
	r->stream.next_in = (char *) data;
	r->stream.avail_in = (unsigned int) length;
	if (BZ2_bzDecompressInit(&r->stream, 0, 0) != BZ_OK) {
		return -1;
	}
	r->open = 1;
	return 0;
}

/* Fills out with exactly n bytes of the block, or returns -1 when the block is short or corrupt. */
static int block_read(block_reader *r, unsigned char *out, int64_t n) {
	while (n > 0) {
		unsigned int chunk = n > (1 << 30) ? (1 << 30) : (unsigned int) n;
		r->stream.next_out = (char *) out;
		r->stream.avail_out = chunk;
		while (r->stream.avail_out > 0) {
			unsigned int before_in = r->stream.avail_in, before_out = r->stream.avail_out;
			int rc;
			if (r->end) {
				return -1;
			}
			rc = BZ2_bzDecompress(&r->stream);
			if (rc == BZ_STREAM_END) {
				r->end = 1;
			} else if (rc != BZ_OK || (r->stream.avail_in == before_in && r->stream.avail_out == before_out)) {
				return -1;
			}
		}
		out += chunk;
		n -= chunk;
	}
	return 0;
}

static void block_close(block_reader *r) {
	if (r->open) {
		BZ2_bzDecompressEnd(&r->stream);
	}
}

static unsigned char *read_file(const char *path, int64_t *size) {
	unsigned char *buf = NULL;
	long length;
	FILE *f = fopen(path, "rb");
	if (f == NULL) {
		return NULL;
	}
	if (fseek(f, 0, SEEK_END) == 0 && (length = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
		buf = malloc(length + 1);
		if (buf != NULL && fread(buf, 1, length, f) != (size_t) length) {
			free(buf);
			buf = NULL;
		}
		*size = length;
	}
	fclose(f);
	return buf;
}

/* Returns NULL on success, else what went wrong. */
static const char *apply(const char *old_path, const char *new_path, const char *patch_path) {
	const char *error = NULL;
	int64_t old_size = 0, patch_size = 0, new_size, ctrl_length, diff_length, old_pos = 0, new_pos = 0, i;
	unsigned char *old_data = NULL, *patch_data = NULL, *new_data = NULL;
	block_reader ctrl, diff, extra;
	FILE *out;

	memset(&ctrl, 0, sizeof(ctrl));
	memset(&diff, 0, sizeof(diff));
	memset(&extra, 0, sizeof(extra));
	if ((old_data = read_file(old_path, &old_size)) == NULL) {
		error = "cannot read the old file";
	} else if ((patch_data = read_file(patch_path, &patch_size)) == NULL) {
		error = "cannot read the patch";
	} else if (patch_size < 32 || memcmp(patch_data, "BSDIFF40", 8) != 0) {
		error = "not a BSDIFF40 patch";
	}
	if (error == NULL) {
		ctrl_length = read_offset(patch_data + 8);
		diff_length = read_offset(patch_data + 16);
		new_size = read_offset(patch_data + 24);
		if (ctrl_length < 0 || diff_length < 0 || new_size < 0 || ctrl_length > patch_size - 32
				|| diff_length > patch_size - 32 - ctrl_length
				|| block_open(&ctrl, patch_data + 32, ctrl_length) != 0
				|| block_open(&diff, patch_data + 32 + ctrl_length, diff_length) != 0
				|| block_open(&extra, patch_data + 32 + ctrl_length + diff_length,
						patch_size - 32 - ctrl_length - diff_length) != 0
				|| (new_data = malloc(new_size + 1)) == NULL) {
			error = "corrupt patch header";
		}
	}
	while (error == NULL && new_pos < new_size) {
		unsigned char triple[24];
		int64_t add, copy, seek;
		if (block_read(&ctrl, triple, 24) != 0) {
			error = "corrupt control block";
			break;
		}
		add = read_offset(triple);
		copy = read_offset(triple + 8);
		seek = read_offset(triple + 16);
		if (add < 0 || copy < 0 || add > new_size - new_pos || copy > new_size - new_pos - add) {
			error = "corrupt control block";
		} else if (block_read(&diff, new_data + new_pos, add) != 0) {
			error = "corrupt diff block";
		} else {
			for (i = 0; i < add; i++) {
				if (old_pos + i >= 0 && old_pos + i < old_size) {
					new_data[new_pos + i] += old_data[old_pos + i];
				}
			}
			new_pos += add;
			old_pos += add;
			if (block_read(&extra, new_data + new_pos, copy) != 0) {
				error = "corrupt extra block";
			}
			new_pos += copy;
			old_pos += seek;
		}
	}
	if (error == NULL) {
		out = fopen(new_path, "wb");
		if (out == NULL) {
			error = "cannot write the new file";
		} else {
			if (fwrite(new_data, 1, new_size, out) != (size_t) new_size) {
				error = "cannot write the new file";
			}
			if (fclose(out) != 0 && error == NULL) {
				error = "cannot write the new file";
			}
		}
	}
	block_close(&ctrl);
	block_close(&diff);
	block_close(&extra);
	free(old_data);
	free(patch_data);
	free(new_data);
	return error;
}

/* Returns 0 when the new file is written, else -1 after printing what went wrong. */
JNIEXPORT jint JNICALL Java_com_velmerex_versionupdate_patch_BsdiffJNI_applyPatchToOldApk(
		JNIEnv *env, jclass cls, jstring old_file, jstring new_file, jstring patch) {
	const char *old_path, *new_path, *patch_path, *error = "a file argument is null";
	(void) cls;
	if (old_file != NULL && new_file != NULL && patch != NULL) {
		old_path = (*env)->GetStringUTFChars(env, old_file, NULL);
		new_path = (*env)->GetStringUTFChars(env, new_file, NULL);
		patch_path = (*env)->GetStringUTFChars(env, patch, NULL);
		error = apply(old_path, new_path, patch_path);
		(*env)->ReleaseStringUTFChars(env, old_file, old_path);
		(*env)->ReleaseStringUTFChars(env, new_file, new_path);
		(*env)->ReleaseStringUTFChars(env, patch, patch_path);
	}
	if (error != NULL) {
		fprintf(stderr, "PatchUpdate: %s\n", error);
		return -1;
	}
	return 0;
}
