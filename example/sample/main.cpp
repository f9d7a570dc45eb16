// A tiny workspace for the example: ask about `area` on the line that calls it.
struct Rectangle {
  int width;
  int height;
};

int area(const Rectangle &rectangle) { return rectangle.width * rectangle.height; }

int main() {
  Rectangle door{1, 2};
  return area(door) + area({3, 4});
}
