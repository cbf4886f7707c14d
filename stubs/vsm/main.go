// Stand-in for vShield Manager, not vShield Manager: an https server on loopback that answers the
// vShield Endpoint calls of the public vShield API guide, keeping what it is told in memory.
package main

import (
	"crypto/subtle"
	"flag"
	"fmt"
	"io"
	"log"
	"net"
	"net/http"
	"net/http/httptest"
	"regexp"
	"sort"
	"strings"
	"sync"
)

const activation = "/api/2.0/endpointsecurity/activation/"

var (
	mu        sync.Mutex
	stored    = map[string]string{}          // registration path -> last body posted there
	activated = map[string]map[string]bool{} // activation path -> activated moids
	moidTag   = regexp.MustCompile(`<moid>\s*([^<\s]+)\s*</moid>`)
)

func handler(user, password, version string) http.HandlerFunc {
	return func(w http.ResponseWriter, r *http.Request) {
		u, p, ok := r.BasicAuth()
		if !ok {
			w.WriteHeader(http.StatusUnauthorized)
			return
		}
		if subtle.ConstantTimeCompare([]byte(u+":"+p), []byte(user+":"+password)) != 1 {
			http.Error(w, "Authentication failed", http.StatusForbidden)
			return
		}
		body, _ := io.ReadAll(r.Body)
		path := strings.TrimSuffix(r.URL.Path, "/")
		log.Printf("%s %s %s", r.Method, path, body)
		mu.Lock()
		defer mu.Unlock()
		switch {
		case r.Method == http.MethodGet && strings.HasPrefix(path, "/api/1.0/vshield/"):
			fmt.Fprintf(w, "<VshieldConfiguration><EpsecInstallStatus><installed>true</installed>"+
				"<version>%s</version></EpsecInstallStatus></VshieldConfiguration>", version)
		case strings.HasPrefix(path, activation) && strings.Count(path[len(activation):], "/") == 1:
			serveActivated(w, r, path, body)
		case r.Method == http.MethodDelete && strings.HasPrefix(path, activation):
			at := strings.LastIndex(path, "/")
			delete(activated[path[:at]], path[at+1:])
		case strings.HasPrefix(path, "/api/2.0/endpointsecurity/registration") && r.Method == http.MethodPost:
			stored[path] = string(body)
		case strings.HasPrefix(path, "/api/2.0/endpointsecurity/registration") && r.Method == http.MethodGet:
			if b, ok := stored[path]; ok {
				io.WriteString(w, b)
			} else {
				http.NotFound(w, r)
			}
		default:
			http.NotFound(w, r)
		}
	}
}

// serveActivated activates a moid (POST) or lists the activated ones (GET) of one solution.
func serveActivated(w http.ResponseWriter, r *http.Request, path string, body []byte) {
	switch r.Method {
	case http.MethodPost:
		m := moidTag.FindSubmatch(body)
		if m == nil {
			http.Error(w, "no moid", http.StatusBadRequest)
			return
		}
		if activated[path] == nil {
			activated[path] = map[string]bool{}
		}
		activated[path][string(m[1])] = true
	case http.MethodGet:
		var moids []string
		for moid := range activated[path] {
			moids = append(moids, moid)
		}
		sort.Strings(moids)
		io.WriteString(w, "<ActivatedVms>")
		for _, moid := range moids {
			fmt.Fprintf(w, "<moid>%s</moid>", moid)
		}
		io.WriteString(w, "</ActivatedVms>")
	default:
		w.WriteHeader(http.StatusMethodNotAllowed)
	}
}

func main() {
	listen := flag.String("listen", "127.0.0.2:443", "address to serve https on")
	user := flag.String("user", "admin", "user name")
	password := flag.String("password", "default", "password")
	version := flag.String("endpoint-version", "5.5.0", "vShield Endpoint version reported for every host")
	flag.Parse()

	l, err := net.Listen("tcp", *listen)
	if err != nil {
		log.Fatal(err)
	}
	s := httptest.NewUnstartedServer(handler(*user, *password, *version))
	s.Listener = l
	s.StartTLS()
	log.Printf("vShield Manager stand-in at %s", s.URL)
	select {}
}
